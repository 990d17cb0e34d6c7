import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Copies the 96x65 display each time the emulator has finished a paint, so a test reads whole
 * frames: MicroEmulator's serviceRepaints can return while the paint is still being drawn.
 */
final class Screen implements DisplayRepaintListener {
    private static Screen listener;
    private int[] last;
    private int paints;

    public synchronized void repaintInvoked(MutableImage image) {
        int[] rgb = new int[96 * 65];
        image.getRGB(rgb, 0, 96, 0, 0, 96, 65);
        last = rgb;
        paints++;
        notifyAll();
    }

    /** The screen after the next paint that ends from now on (RGB, row by row). */
    static int[] take() {
        Screen screen = listen();
        synchronized (screen) {
            int paints = screen.paints;
            long end = System.currentTimeMillis() + 2000;
            while (screen.paints == paints) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no frame painted");
                }
                try {
                    screen.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return screen.last;
        }
    }

    private static synchronized Screen listen() {
        if (listener == null) {
            listener = new Screen();
            try {
                Object display = DeviceFactory.getDevice().getDeviceDisplay();
                Field context = display.getClass().getDeclaredField("context");
                context.setAccessible(true);
                ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(listener);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return listener;
    }
}
