/**
 * Tracks one zone block: its cells in descending order, the road regions it touches, and its
 * stage, which advanceStage keeps within 1 to 6 and applies to the map cells.
 */
final class CellTracker {
   // 建物タイプの種類
   final static byte TYPE_NONE  = 0;
   final static byte TYPE_KEEP  = 1;  // 持続型
   final static byte TYPE_SINK  = 2;  // 吸収型
   final static byte TYPE_RELAY = 3;  // 発送型

   // セル情報のフラグ
   private static int STATE_BLOCK = 1 << 9;
   private static int STATE_USING = 1 << 10;
   private static int STATE_SCAN  = 1 << 11;
   private static int STATE_USED  = 1 << 12;
   private static int STATE_BUILD = 1 << 13;

   private static int STAT_GUIDE = 1;
   private static int STAT_ERROR = 2;
   
   // 初期段階
   final static byte FIRST_STAGE  = 1;

   byte category;            // 建物の種類
   byte roadRegions[];    // 記録済みの値の種類
   private byte remainingCounts[];  // 残り必要数
   private int   recentIndex;          // 次に記録する位置の番号 (12件で先頭に戻る)
   private short recentPositions[];       // 判定対象だった位置
   private short claims[];  // 判定保留中の記録
   private int   claimCount;             // 判定保留中の数
   int stage = FIRST_STAGE;  // 建物の段階ID
   private int previousStage = FIRST_STAGE; // 直前の段階ID
   int occupants;     // 建物の累計重量
   int overflow;       // 建物の重量合計
   int widthLimit;      // 延長可能な横幅
   int heightLimit;     // 延長可能な縦幅
   int failCode;
   int failSlot;
   short cells[];   // 建物のセルID一覧
   byte  cellCount = 0;   // 建物のセルID数
   int statusFlags = 0;   // 状態フラグ
   int percent;  // 消費率
   long lastUpdate; // 乱数生成向けシード値
   boolean roadLinked; // 建物はTargetを満たすか
   private int cooldown;
   
   // 拡張候補探索向け情報
   private static short candidateKinds[] = new short [20*4];  // 種類リスト
   private static short candidateCols[]  = new short [20*4];   // X座標リスト
   private static short candidateRows[]  = new short [20*4];   // Y座標リスト
   private static int candidateCount;  // 数

   // 初期化
   CellTracker() {
      recentIndex = 0;
      roadRegions      = new byte [8];
      remainingCounts   = new byte [7];
      cells          = new short[9];
      // Room for 20 pairs of (halved position, amount).
      claims = new short [20 * 2];
      claimCount    = 0;
      this.lastUpdate        = GameCanvas.playTicks;
      
      // 持続型のみ初期状態に変更
      if (category == TYPE_KEEP) {
         statusFlags |= 0x10;
         statusFlags |= 0x40;
      } 

      // 直近処理セル配列の初期化
      recentPositions = new short [12];
      for (int i = 0; i < 12; i++) {
         // Unused slots hold -1, which is never stored, since negative positions are rejected.
         recentPositions[i] = -1;
      }

      loadCounts();   // 初期の必要量を読込
      roadLinked = false;      // 初期はTarget取得無し
      // -1 in failCode and failSlot means no failure is recorded.
      failCode = -1;
      failSlot = -1;

      // 変化確認時のディレイ指定
      cooldown = 3;
   }

   // 建物に追加済みのセルを挿入
   final void insertCell(short value) {
      // cells has room for 9 entries, so cellCount must be below 9 on entry.
      int insertPos;

      // セルが挿入先を決定
      for (insertPos = 0; insertPos < cellCount; insertPos++) {
         // Keeps cells in descending order: the new value goes before the first smaller entry and
         // after any equal ones. Inserting 6 into {9, 5, 2} gives {9, 6, 5, 2}.
         if (value > cells[insertPos]) {
            break;
         }
      }
      
      // 配列をずらして空きを作成
      for(int i = cellCount; i > insertPos; i--){           
         cells[i] = cells[i - 1];      
      }

      cells[insertPos] = value;  // セルを挿入
      cellCount++;  // セルの総数を増加
   }

   // 状態フラグを更新
   final void updateStatusFlags() {
      int maxHealth = 0;   // 最も高い危険種別
      int maxSafety = 0;   // 最も高い負荷種別
      int health = 0;
      int safety = 0;

      // 持続型以外は処理を終了
      if (category != TYPE_KEEP) {
         return;
      }

      // セルの値から種別を確認
      for (int i = 0; i < cellCount; i++) {
         // health and safety are not reset for each cell. A cell matching neither keeps the
         // previous value, which cannot raise the maximum.
         if (GameCanvas.isCoveredBy(cells[i], 20)) {
            health = 2;
         } else if (GameCanvas.isCoveredBy(cells[i], 11)) {
            health = 1;
         }

         // より高い種別なら更新
         if (health > maxHealth) {
            maxHealth = health;
         }

         if (GameCanvas.isCoveredBy(cells[i], 24)) {
            safety = 3;
         } else if (GameCanvas.isCoveredBy(cells[i], 15)) {
            safety = 2;
         } else if (GameCanvas.isCoveredBy(cells[i], 10)) {
            safety = 1;
         }

         // より高い種別なら更新
         if (safety > maxSafety) {
            maxSafety = safety;
         }
      }

      // 進行度による消費率を算出
      int rate = 40 * overflow / 100;
      // The percent of occupants that 40% of overflow makes up, truncated: overflow 500 gives
      // 200, and with occupants 1000 the result is 20. When occupants is 0, the previous
      // percent stays.
      if (occupants != 0) {
         percent = rate * 100 / occupants;
      }

      // 負値の場合は0に変更
      if (percent < 0) {
         percent = 0;
      }
      
      // 安定性・その他状態を配置
      statusFlags &= ~0x3f;
      // Only bits 0x3f were cleared, so exactly one of 8, 4 or 0x10 is set. Below stage 4, the
      // middle level 4 is never used.
      if (stage < 4) {
         if (maxHealth > 0) {
            statusFlags |= 8;
         } else {
            statusFlags |= 0x10;
         }
      } else if (maxHealth > 1) {
         statusFlags |= 8;
      } else if (maxHealth > 0) {
         statusFlags |= 4;
      } else {
         statusFlags |= 0x10;
      }

      // 段階と種別に応じた状態を配置
      statusFlags &= ~0x1fc0;
      // Bits 0x40 to 0x1000 were cleared. Each band sets one of them from maxSafety, and 0x100
      // needs more at higher stages: above 0 at stages 1 to 2, above 1 at stages 3 to 4, above 2
      // at stages 5 to 6. Any other stage leaves these bits clear.
      switch(stage) {
         case 1: case 2:
            if (maxSafety > 0) {
               statusFlags |= 0x100;
            } else {
               statusFlags |= 0x800;
            }
            break;
         case 3: case 4:
            if (maxSafety > 1) {
               statusFlags |= 0x100;
            } else if (maxSafety > 0) {
               statusFlags |= 0x80;
            } else {
               statusFlags |= 0x800;
            }
            break;
         case 5: case 6:
            if (maxSafety > 2) {
               statusFlags |= 0x100;
            } else if (maxSafety > 1) {
               statusFlags |= 0x80;
            } else if (maxSafety > 0) {
               statusFlags |= 0x200;
            } else {
               statusFlags |= 0x800;
            }
            break;
         default:
            break;
      }

      // 上位のフラグを解除
      statusFlags &= ~0xe000;
   }

   // 値一覧をクリア
   final void clearRoadRegions() {

      // 核種類の一覧を削除
      roadLinked = false;
      for (int i = 0; i < 8; i++) {
         roadRegions[i] = TYPE_NONE;
      }
   }

   // セル位置と値の種類を記録
   final void recordNeighbour(int position) {
      byte region;
      int i;
      
      // 領域内の情報のみ取得
      if((position < 0)
         || (position >= GameCanvas.boardSize)){
         return;
      }
      
      // セルIDの建物が存在しない場合は除外
      if ((region = GameCanvas.cellRoadRegions[position >> 1]) <= 0) {
         // cellRoadRegions is indexed by position >> 1, so positions 2k and 2k+1 share an entry. Values
         // of 0 or below are skipped, including bytes above 127, which read as negative.
         return;
      }

      // 直近一覧と重複していなければ
      for(i = 0; i < 12; i++) {
         if (recentPositions[i] == position) {
            break;
         }
      }

      // 重複しなかった場合は記録
      if(i == 12) {
         recentPositions[recentIndex] = (short)position;
         recentIndex = (recentIndex + 1) % 12;
      }

      // 種類一覧に登録
      for (i = 0; i < 8; i++) {
         // roadRegions fills front to back, so reaching an empty slot means the region is new. When
         // all 8 slots are taken and none matches, the region is not recorded.
         if (roadRegions[i] == region) {
            // 同種値が存在すれば存在扱い
            return;
         }

         // 空きがあれば
         else if (roadRegions[i] == TYPE_NONE) {
            // 配置してTarget判定
            roadRegions[i] = region;
            if (roadRegions[i] == GameCanvas.linkedRegion) {
               // Here roadLinked can only turn true. clearRoadRegions and checkRoadLinked can set it back to
               // false.
               roadLinked = true;
            }
            return;
         }
      }
   }

   // 存在判定
   final boolean containsCell(int position) {
      int i;
      
      // 一致したセルIDを見つければ
      for(i = 0; i < cellCount; i++) {
         if (cells[i] == position) {
            // 存在判定
            return true;
         }
      }
      return false;
   }

   // 配下のブロックをリセット
   final void resetCells() {
      int i;
      
      // ブロックの情報数だけ繰り返し
      for(i = 0; i < cellCount; i++) {
         // Clears each cell and marks its cellMarks entry with -1. cells and cellCount stay as they
         // are.
         GameCanvas.setTile(cells[i], (short)0);
         GameCanvas.cellMarks[(cells[i] >> 1) * 3] = -1;
      }
   }

   // 全セルに状態を適用
   private void applyToCells(int flag){
      for(int i = 0; i < cellCount; i++ ){
         GameCanvas.setTileFlag( cells[i], flag );
      }
   }

   // 段階を更新し、セルの種類を変更
   final void advanceStage(boolean noRise) {
      // stageTiles starts as all 0. Entries a stage does not set stay 0 and still take part in the
      // cellKind comparisons below.
      short stageTiles[] = {0,0,0,0,0,0,0};
      short cellKind;
      int i;
      boolean drop = false;

      // 変更前の段階
      int stageBefore = previousStage;
      
      // 建物の種類で分岐
      switch (category) {
      // stageBefore is the stage as it stood at the end of the last call, since each branch sets
      // previousStage to stage before leaving. stage > stageBefore below therefore means the stage rose
      // during this call.
      case(TYPE_KEEP):
         // 初期段階より上の場合
         if (stage > FIRST_STAGE) {
            // Target値存在 かつ 本来の必要量
            if ((roadLinked == true) &&
               (countsWithinLimit())) {   
               // 集積不足による段階のダウン
               if (maxValue() < GameCanvas.stageThresholds[stage - 2]) {
                  // Holding stage n needs stageThresholds[n - 2], while rising needs stageThresholds[n - 1].
                  // This path is reached only above stage 1, so the index is never negative.
                  drop = true;
               } else if (checkRequirements(stage -1) == false) {
               // 付帯属性不足による段階のダウン
                  drop = true;
               }
            } else {   // 条件不足による段階のダウン
               drop = true;
            }
         }

         //　段階下落判定の場合
         if (drop) {
            // 連続判定の回数 達成の場合
            if (cooldown == 0) {
               // 段階を前に戻す
               previousStage = stage;
               // A drop needs the failing check on four calls in a row: cooldown goes 3, 2, 1, 0,
               // and the stage falls on the fourth call. Any call that reaches the rise branch
               // resets cooldown to 3.
               stage--;

               // 残り必要数を再読込
               loadCounts();
               applyToCells(STATE_BUILD);

               // 連続判定の回数を初期化
               cooldown = 3;
            }

            // 連続判定回数を一つ引き下げる
            else {
               cooldown--;
            }
         }

         // 段階上昇判定の場合
         else if((roadLinked == true) && (stage != 6)) {
            // 判定基準を初期化
            cooldown = 3;

            // 現段階の必要総重量を超えていれば
            if(meetsThreshold(stage - 1)) {
               // 次段階の上昇判定を実施
               if ((allCountsZero() == true)
                  && (checkRequirements(stage) == true)
                  && (maxValue() >= GameCanvas.stageThresholds[stage - 1])
                  && (noRise == false)) {
                  // 条件を満たせば上昇
                  previousStage = stage;
                  // noRise must be false for a rise. The same flag never blocks a drop.
                  stage++;
                  loadCounts();
               }
            } else {  // 重量不足の場合は失敗情報を解除
               // When the weight for the current stage is not met, failCode and failSlot are
               // cleared.
               failCode = -1;
               failSlot = -1;
            }
         }

         // 直前の段階を更新
         previousStage = stage;
         
         // 段階が上がればセルに状態を適用
         if (stage > stageBefore) {
            applyToCells(STATE_BUILD);
         }
         
         // 段階毎に存在値一覧を設定
         switch(stage) {
         case 1:
            stageTiles[0] = 0x30;
            stageTiles[1] = 0x30;
            stageTiles[2] = 0x30;
            stageTiles[3] = 0x30;
            break;
         case 2:
            stageTiles[0] = 0x35;
            stageTiles[1] = 0x15;
            stageTiles[2] = 0x15;
            stageTiles[3] = 0x15;
            break;
         case 3:
            stageTiles[0] = 0x37;
            stageTiles[1] = 0x16;
            stageTiles[2] = 0x16;
            stageTiles[3] = 0x16;
            break;
         case 4:
            stageTiles[0] = 0x39;
            stageTiles[1] = 0x33;
            stageTiles[2] = 0x3A;
            stageTiles[3] = 0x3B;
            stageTiles[4] = 0x34;
            stageTiles[5] = 0x17;
            break;
         case 5:
            stageTiles[0] = 0x3C;
            stageTiles[1] = 0x3D;
            stageTiles[2] = 0x18;
            break;
         case 6:
            stageTiles[0] = 0x3E;
            stageTiles[1] = 0x3F;
            stageTiles[2] = 0x40;
            stageTiles[3] = 0x19;
            break;
         }
         break;

      case(TYPE_SINK):
         // 初期段階より上の場合
         if (stage > FIRST_STAGE) {
            // Target値存在 かつ 本来の必要量
            if ((roadLinked == true) &&
               (countsWithinLimit())) {   
               if (meetsThreshold(stage - 2) == false) {
               // 集積不足による段階のダウン
                  drop = true;
               } else if (checkRequirements(stage -1) == false) {
               // 付帯属性不足による段階のダウン
                  drop = true;
               }
            } else {   // 条件不足による段階のダウン
               drop = true;
            }
         }

         //　段階下落判定の場合
         if (drop) {
            // 連続判定の回数 達成の場合
            if (cooldown == 0) {
   
               // 段階を前に戻す
               previousStage = stage;
               stage--;

               // セルに状態を適用
               applyToCells(STATE_BUILD);

               // 連続判定の回数を初期化
               cooldown = 3;
            }

            // 連続判定回数を一つ引き下げる
            else {
               cooldown--;
            }
         }

         // 段階上昇判定の場合
         else if((roadLinked == true) && (stage != 6)) {
            // 判定基準を初期化
            cooldown = 3;

            // 現段階の必要総重量を超えていれば
            if ((meetsThreshold(stage - 1) == true)
               && (allCountsZero() == true)
               && (checkRequirements(stage) == true)
               && (noRise == false)) {
               // 条件を満たせば上昇
               stage++;
            }
         }

         // 直前の段階を更新
         previousStage = stage;
         
         // 段階が上がればセルに状態を適用
         if (stage > stageBefore) {
            applyToCells(STATE_BUILD);
         }

         // 段階毎に存在値一覧を設定
         switch(stage) {
         case 1:
            stageTiles[0] = 0;
            stageTiles[1] = 0;
            stageTiles[2] = 0;
            stageTiles[3] = 0;
            break;
         case 2:
            stageTiles[0] = 1;
            stageTiles[1] = 2;
            stageTiles[2] = 27;
            break;
         case 3:
            stageTiles[0] = 3;
            stageTiles[1] = 28;
            break;
         case 4:
            stageTiles[0] = 4;
            stageTiles[1] = 29;
            break;
         case 5:
            stageTiles[0] = 5;
            stageTiles[1] = 6;
            stageTiles[2] = 30;
            break;
         case 6:
            stageTiles[0] = 7;
            stageTiles[1] = 31;
            break;
         }
         break;

      case(TYPE_RELAY):
         // 初期段階より上の場合
          if (stage > FIRST_STAGE) {
            // Target値存在 かつ 本来の必要量
            if ((roadLinked == true) &&
               (countsWithinLimit())) {   
               if (meetsThreshold(stage - 2) == false) {
               // 集積不足による段階のダウン
                  drop = true;
               } else if (checkRequirements(stage - 1) == false) {
               // 付帯属性不足による段階のダウン
                  drop = true;
               }
            } else {   // 条件不足による段階のダウン
               drop = true;
            }
         }

         //　段階下落判定の場合
         if (drop) {
            // 連続判定の回数 達成の場合
            if (cooldown == 0) {
   
               // 段階を前に戻す
               previousStage = stage;
               stage--;

               // セルに状態を適用
               applyToCells(STATE_BUILD);

               // 連続判定の回数を初期化
               cooldown = 3;
            }

            // 連続判定回数を一つ引き下げる
            else {
               cooldown--;
            }
         }

         // 段階上昇判定の場合
         else if((roadLinked == true) && (stage != 6)) {
            // 判定基準を初期化
            cooldown = 3;

            // 現段階の必要総重量を超えていれば
            if ((meetsThreshold(stage - 1) == true)
               && (allCountsZero() == true)
               && (checkRequirements(stage) == true)
               && (noRise == false)) {
               // 条件を満たせば上昇
               stage++;
            }
         }

         // 直前の段階を更新
         previousStage = stage;
         
         // 段階が上がればセルに状態を適用
         if (stage > stageBefore) {
            applyToCells(STATE_BUILD);
         }

         // 段階毎に存在値一覧を設定
         switch(stage) {
         case 1:
            stageTiles[0] = 137;
            stageTiles[1] = 137;
            stageTiles[2] = 137;
            stageTiles[3] = 137;
            break;
         case 2:
            stageTiles[0] = 140;
            stageTiles[1] = 141;
            stageTiles[2] = 33;
            break;
         case 3:
            stageTiles[0] = 142;
            stageTiles[1] = 143;
            stageTiles[2] = 142;
            stageTiles[3] = 143;
            stageTiles[4] = 34;
            break;
         case 4:
            stageTiles[0] = 144;
            stageTiles[1] = 144;
            stageTiles[2] = 145;
            stageTiles[3] = 145;
            stageTiles[4] = 35;
            break;
         case 5:
            stageTiles[0] = 146;
            stageTiles[1] = 146;
            stageTiles[2] = 36;
            break;
         case 6:
            stageTiles[0] = 146;
            stageTiles[1] = 146;
            stageTiles[2] = 36;
            break;

         }
         break;
      }

      // 各セルの種類を段階に合わせて変更
      for(i = 0; i < cellCount; i++){

         // Cells flagged STATE_SCAN keep their kind.
         if((GameCanvas.tileData[cells[i] >> 1] & STATE_SCAN) == 0) {

            // セルの種類と乱数を取得
            cellKind  = GameCanvas.stripFlags(GameCanvas.tileData[cells[i] >> 1]);
            // replaceRoll decides whether a cell is replaced in stages above 1: below 5 for KEEP and
            // SINK, up to 5 for RELAY. kindRoll chooses among the stageTiles.
            int replaceRoll = GameCanvas.randomInt(9);
            int kindRoll = GameCanvas.randomInt(100);
            switch(category) {
            case(TYPE_KEEP): 
               switch(stage) {
               case 1:
                  if (kindRoll <= 35) {
                     GameCanvas.setTile(cells[i], stageTiles[0]);
                  } else if(kindRoll <= 70) {
                     GameCanvas.setTile(cells[i], stageTiles[1]);
                  } else {
                     GameCanvas.setTile(cells[i], stageTiles[2]);
                  }
                  break;
               case 2: case 3:
                  if (fitsFootprint(cells[i], 2, 2)) {
                     if (kindRoll <= 50) {
                        GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                     } else {
                        GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                     }
                  } else {
                     GameCanvas.setTile(cells[i], stageTiles[0]);
                  }   
                  break;
               case 4:
                  // Cells already of one of this stage's kinds are left alone.
                  if ((replaceRoll < 5) && 
                     (cellKind != stageTiles[0]) && (cellKind != stageTiles[1])
                     && (cellKind != stageTiles[2]) && (cellKind != stageTiles[3])
                     && (cellKind != stageTiles[4]) && (cellKind != stageTiles[5])) {

                     if (fitsFootprint(cells[i], 2, 2)) { 
                        if (kindRoll <= 33) {
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else if(kindRoll <= 66) {
                           GameCanvas.fillArea(cells[i], stageTiles[2], 2, 2);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[3], 2, 2);
                        }
                     } else {
                        if (kindRoll <= 40) {
                           GameCanvas.setTile(cells[i], stageTiles[1]);
                        } else if(kindRoll <= 80) {
                           GameCanvas.setTile(cells[i], stageTiles[4]);
                        } else {
                           GameCanvas.setTile(cells[i], stageTiles[5]);
                        }
                     }
                  }
                  break;
               case 5:
                  if ((replaceRoll < 5) && (cellKind != stageTiles[0])
                     && (cellKind != stageTiles[1]) && (cellKind != stageTiles[2])) {

                     if(fitsFootprint(cells[i], 2, 2)) {
                        if (kindRoll <= 50) {
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[1], 2, 2);
                        }
                     } else {
                        GameCanvas.setTile(cells[i], stageTiles[2]);
                     }
                  }   
                  break;
               case 6:
                  if ((replaceRoll < 5) && (cellKind != stageTiles[0])
                     && (cellKind != stageTiles[1]) && (cellKind != stageTiles[2])
                     && (cellKind != stageTiles[3])) {

                     // The 3x3 footprint is tried first, then 2x2, then a single cell.
                     if(fitsFootprint(cells[i], 3, 3)){
                        if (kindRoll <= 50) {
                           GameCanvas.fillArea(cells[i], stageTiles[1], 3, 3);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[2], 3, 3);	
                        }
                     } else { 
                        if(fitsFootprint(cells[i], 2, 2)){	
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else {	
                           GameCanvas.setTile(cells[i], stageTiles[3]);		
                        }		
                     }
                  } 
                  break;   
               }
               break;
            case(TYPE_SINK): {
               // 現段階の種類でなければ変更対象
               boolean replaceable = (cellKind != 26 + stage - 1);
               // A stage's own kind is 26 + stage - 1: 26 at stage 1 and 31 at stage 6. Cells
               // already of that kind are not replaced.
               switch(stage) {
               case 1: {
                  // A tileRanges row holds a lower bound in column 1, an upper bound in column 2
                  // and a footprint size in column 3. A kind is the range value plus 65.
                  int pick = GameCanvas.randomInt(GameCanvas.tileRanges[stageTiles[0]][2] - GameCanvas.tileRanges[stageTiles[0]][1] + 2);
                  if (pick <= GameCanvas.tileRanges[stageTiles[0]][2]) {
                     GameCanvas.setTile(cells[i], (short)(pick + 65));
                  } else {
                     // A pick above the upper bound falls back to stageTiles[1].
                     GameCanvas.setTile(cells[i], stageTiles[1]);
                  }
                  break;
               }
               case 2:
               case 5:
                  // 範囲内の種類なら変更しない
                  for (int k = stageTiles[0]; k <= stageTiles[1]; k++) {
                     // In stages 2 and 5, stageTiles[0] and stageTiles[1] are row numbers into tileRanges,
                     // not kinds: rows 1 to 2, or rows 5 to 6. A cell whose kind lies in any of
                     // those rows is kept.
                     for (int m = GameCanvas.tileRanges[k][1]; m <= GameCanvas.tileRanges[k][2]; m++) {
                        if (cellKind == m + 65) {
                           replaceable = false;
                        }
                     }
                  }
                  if (replaceable && (replaceRoll < 5)) {
                     // If neither the 3x3 nor the 2x2 footprint fits, the cell is left unchanged.
                     if (fitsFootprint(cells[i], 3, 3)) {
                        GameCanvas.fillArea(cells[i],
                              GameCanvas.randomInt(GameCanvas.tileRanges[stageTiles[1]][2] - GameCanvas.tileRanges[stageTiles[1]][1])
                                    + 65 + GameCanvas.tileRanges[stageTiles[1]][1], 3, 3);
                     } else if (fitsFootprint(cells[i], 2, 2)) {
                        int pick = GameCanvas.randomInt(GameCanvas.tileRanges[stageTiles[0]][2] - GameCanvas.tileRanges[stageTiles[0]][1] + 2);
                        if (pick > GameCanvas.tileRanges[stageTiles[0]][2] - GameCanvas.tileRanges[stageTiles[0]][1]) {
                           GameCanvas.setTile(cells[i], stageTiles[2]);
                        } else {
                           GameCanvas.fillArea(cells[i], pick + 65 + GameCanvas.tileRanges[stageTiles[0]][1], 2, 2);
                        }
                     }
                  }
                  break;
               case 3:
               case 4:
               case 6:
                  // 範囲内の種類なら変更しない
                  for (int k = GameCanvas.tileRanges[stageTiles[0]][1]; k <= GameCanvas.tileRanges[stageTiles[0]][2]; k++) {
                     if (cellKind == k + 65) {
                        replaceable = false;
                     }
                  }
                  if (replaceable && (replaceRoll < 5)) {
                     // Stages 3, 4 and 6 take the footprint size from column 3 of the row. When
                     // the footprint does not fit, the single kind in stageTiles[1] is used.
                     if (fitsFootprint(cells[i], GameCanvas.tileRanges[stageTiles[0]][3], GameCanvas.tileRanges[stageTiles[0]][3])) {
                        GameCanvas.fillArea(cells[i],
                              GameCanvas.randomInt(GameCanvas.tileRanges[stageTiles[0]][2] - GameCanvas.tileRanges[stageTiles[0]][1])
                                    + 65 + GameCanvas.tileRanges[stageTiles[0]][1],
                              GameCanvas.tileRanges[stageTiles[0]][3], GameCanvas.tileRanges[stageTiles[0]][3]);
                     } else {
                        GameCanvas.setTile(cells[i], stageTiles[1]);
                     }
                  }
                  break;
               }
               break;
            }
            case(TYPE_RELAY):
               switch(stage) {
               case 1:
                  // Split: up to 20 gives stageTiles[0], 21 to 50 gives stageTiles[1], 51 to 70 gives
                  // stageTiles[2], and above 70 gives stageTiles[3].
                  if (kindRoll <= 20) {
                     GameCanvas.setTile(cells[i], stageTiles[0]);
                  } else if(kindRoll <= 50) {
                     GameCanvas.setTile(cells[i], stageTiles[1]);
                  } else if(kindRoll > 70) {
                     GameCanvas.setTile(cells[i], stageTiles[3]);
                  } else {
                     GameCanvas.setTile(cells[i], stageTiles[2]);	
                  }
                  break;
               case 2:
                  if ((replaceRoll <= 5) && 
                     (cellKind != stageTiles[0]) && (cellKind != stageTiles[1])
                     && (cellKind != stageTiles[2])) {

                     if (fitsFootprint(cells[i], 2, 2)) { 
                        if (kindRoll <= 50) {
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[1], 2, 2);
                        } 
                     } else {
                        GameCanvas.setTile(cells[i], stageTiles[2]);
                     }
                  }
                  break;
               case 3:
                  if ((replaceRoll <= 5) && 
                     (cellKind != stageTiles[0]) && (cellKind != stageTiles[1])
                     && (cellKind != stageTiles[2]) && (cellKind != stageTiles[3])
                     && (cellKind != stageTiles[4])) {

                     if (fitsFootprint(cells[i], 3, 3)) { 
                        if (kindRoll <= 50) {
                           GameCanvas.fillArea(cells[i], stageTiles[2], 3, 3);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[3], 3, 3);
                        } 
                     } else { 
                        if (fitsFootprint(cells[i], 2, 2)) {
                           if (kindRoll <= 50) {
                              GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                           } else {
                              GameCanvas.fillArea(cells[i], stageTiles[1], 2, 2);
                           } 
                        } else { 
                           GameCanvas.setTile(cells[i], stageTiles[4]);
                        }	
                     }
                  }
                  break;
               case 4:
                  if ((replaceRoll <= 5) && 
                     (cellKind != stageTiles[0]) && (cellKind != stageTiles[1])
                     && (cellKind != stageTiles[2]) && (cellKind != stageTiles[3])
                     && (cellKind != stageTiles[4])) {

                     if(fitsFootprint(cells[i], 2, 2)) {
                        if (kindRoll <= 25){
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else if (kindRoll <= 50){
                           GameCanvas.fillArea(cells[i], stageTiles[1], 2, 2);
                        } else if (kindRoll <= 75) {
                           GameCanvas.fillArea(cells[i], stageTiles[2], 2, 2);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[3], 2, 2);
                        }
                     } else {
                        GameCanvas.setTile(cells[i], stageTiles[4]);
                     }
                  }
                  break;
               case 5:
               case 6:
                  if ((replaceRoll <= 5) && (cellKind != stageTiles[0])
                     && (cellKind != stageTiles[1]) && (cellKind != stageTiles[2])
                     && (cellKind != stageTiles[3])) {

                     if (fitsFootprint(cells[i], 2, 2)) {
                        if (kindRoll <= 50) {
                           GameCanvas.fillArea(cells[i], stageTiles[0], 2, 2);
                        } else {
                           GameCanvas.fillArea(cells[i], stageTiles[1], 2, 2);
                        }
                     } else {
                        GameCanvas.setTile(cells[i], stageTiles[2]);
                     }
                  }
                  break;
               }
               break;
            }
         }
      }
   }

   // 段階の必要条件を判定
   private boolean checkRequirements(int forStage) {
      // Each table has 5 columns per row, read as row * 5 + forStage - 1. For example, row 4 with
      // forStage 2 reads entry 21. From advanceStage, forStage runs from 1 to 5. category must
      // be one of the three types for requirements to be set.
      int cellIndex;      
      int row;
      boolean meets;
      
      short[] requirements = null;
      
      // 判定失敗コードを未指定に指定
      failCode = -1;
      
      // 処理に応じて配列を決定
      switch(category) {
      case(TYPE_KEEP):
         requirements = GameCanvas.residentialNeeds;
         break;
      case(TYPE_SINK):
         requirements = GameCanvas.industrialNeeds;
         break;
      case(TYPE_RELAY):
         requirements = GameCanvas.commercialNeeds;
         break;
      }
      
      // セル種類の条件を確認
      for(row = 4; row < 34; row++){
         
         // 対象外の場合は除外
         if(requirements[row * 5 + forStage - 1] <= 0){
            // A value of 0 or less means the row sets no requirement.
            continue;
         }
   
         // Rows 4 to 33 each need at least one cell of that kind. The first missing row becomes
         // failCode.
         meets = false;
         
         // 4-33種類に対しては種類のみ確認して進行
         for(cellIndex = 0; cellIndex < cellCount; cellIndex++){
               
            // 種類が一致すれば確認完了
            if(GameCanvas.hasNeighbor(cells[cellIndex], row)){
               meets = true;
               break;
            }
         }                    
   
         // 満たさないものがあれば中止
         if(meets == false){
            failCode = row;
            return false;
         }
      }
      
      // 同水準条件を比較
      for(row = 1; row < 4; row++){
         
         // 対象外の場合は除外
         if(requirements[row * 5 + forStage - 1] <= 0){
            continue;
         }
   
         // 種別に応じて抽出先の建物を分岐
         int neededCategory = 0;
         // Row 2 maps to RELAY and row 3 to SINK, so the row number is not the type value.
         if(row == 1){
            neededCategory = TYPE_KEEP;
         } else if(row == 2){
            neededCategory = TYPE_RELAY;
         } else{
            neededCategory = TYPE_SINK;
         }
         
         // 連結された同種建物の段階を確認
         meets = false;
         boolean linkedFound = false;
         for(int i = 0; i < GameCanvas.zoneCount; i++){
            int tracker = i;
            
            // 同種かつ連結された対象が存在すれば
            if((GameCanvas.zones[tracker].category == neededCategory) && sharesRoadWith(tracker)){
               // A tracker counts as linked when it shares at least one value type with this one.
               // Its stage must reach the row value.
               linkedFound = true;

               // 必要段階以上であれば条件成立
               if(GameCanvas.zones[tracker].stage >= requirements[row * 5 + forStage - 1]){
                  meets = true;
                  break;
               }
            }
         }                    
   
         // 満たさないものがあれば中止
         if(meets == false){
            // failCode 35 to 37 means no linked tracker of the KEEP, RELAY or SINK type was found.
            // 38 to 40 means one was linked but none had the needed stage.
            if(linkedFound == false){
               if(row == 1){
                  failCode = 35;
               } else if(row == 2){
                  failCode = 36;
               } else{
                  failCode = 37;
               }
            }else{
               if(row == 1){
                  failCode = 38;
               } else if(row == 2){
                  failCode = 39;
               } else{
                  failCode = 40;
               }
            }

            return false;
         }
      }
      
      // 結合判定を満たしていれば
      return true;
   }

   // 指定建物と共通の値の種類を持つか判定
   final boolean sharesRoadWith(int block) {
      // block is an index into GameCanvas.zones, not a map position. Empty entries (0) are
      // skipped, so two empty lists never count as sharing.
      int i, j;

      // 当建物の種類一覧で
      for(i = 0; i < 8; i++) {
         if (roadRegions[i] != 0) {

            // 対象建物の種類一覧と同じものがあれば
            for(j = 0; j < 8; j++) {
               if (GameCanvas.zones[block].roadRegions[j] != 0) {
                  if (roadRegions[i] == GameCanvas.zones[block].roadRegions[j]){

                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   // 指定建物に含まれる値のうち最大値を算出
   final int maxValue() {
      // Starts at 0, so no cells or only negative values yield 0. Each halved position owns three
      // cellMarks entries, and this reads the second.
      short value = 0;

      for(int i = 0; i < cellCount; i++) {

         // 吸収数を上書きするかを確認
         if(value < GameCanvas.cellMarks[(cells[i] >> 1) * 3 + 1]) {
            value = GameCanvas.cellMarks[(cells[i] >> 1) * 3 + 1];
         }
      }
      return value;
   }

   // 拡張先条件を比較
   private boolean fitsFootprint(int position, int width, int height) {
      short tile;    // 種類情報
      short kind;       // セル中の種類
      int baseX, baseY;    // 拡張先原点の座標
      int cell;      // 調べるセルの位置
      int blocked, p, q = 0;
      int tmpW, tmpH;
      
      // 拡張可能な幅を超えていないか確認
      if((widthLimit < width)
         || (heightLimit < height)){
         // The footprint may not exceed the room recorded in widthLimit and heightLimit. This is
         // checked before any map cell is read.
         return false;
      }

      // 軸原点の座標を設定
      baseX = position % GameCanvas.mapWidth;
      baseY = position / GameCanvas.mapWidth;
        
      //　配置可能の場合の処理
      blocked = 0;

      // 縦方向に処理
      tmpH = height;
      tmpW = width;
      p = 0;
      while(p < tmpH){
         
         // 横方向に処理
         q = 0;
         while(q < tmpW){
            // Walks a diagonal footprint: each step in q moves one column left and one row up, and
            // each step in p moves one column right and one row up. With width 2 and height 2
            // at (10,20), it checks (10,20), (9,19), (11,19) and (10,18).
            cell      = (baseY - p - q) * GameCanvas.mapWidth + (baseX + p - q);
            tile = GameCanvas.tileData[cell >> 1];
               
            // Cells already flagged STATE_BUILD pass without further checks. Any other cell must
            // belong to this tracker and be neither special nor blocked.
            if((tile & STATE_BUILD) == 0) {
               kind = GameCanvas.stripFlags(tile);
               
               // 建物外のセルや配置できない種類があれば不可
               if((containsCell(cell) == false)
                  || (GameCanvas.isTwoByTwo(kind))
                  || GameCanvas.isThreeByThree(kind)){
                  blocked = 1;
                  break;
               }
            }
            q++;
         }
         if(blocked == 1){
            break;
         }
         p++;
      }
      if(blocked == 1){
         return false;
      } else{ // 配置可能の場合
         return true;
      }
   }

   // Targetに一致する核が存在するかどうか
   final boolean checkRoadLinked() {
      int c;
      
      // 対応する核一覧に存在したかどうか
      for(c = 0; c < 8; c++) {
         if (roadRegions[c] == GameCanvas.linkedRegion) {
            roadLinked = true;
            return true;
         }
      }

      roadLinked = false;
      // failCode 0 marks a missing target value. roadLinked follows the result either way.
      failCode = 0;

      return false;
   }

   // 残り必要数がすべて0か判定
   final boolean allCountsZero() {
      int i;
      
      // 残りがあれば失敗
      for(i = 0; i < 7; i++) {
         // Only positive counts are outstanding, so zero or negative counts pass. failSlot records
         // the first outstanding slot.
         if (remainingCounts[i] > 0) {
            failSlot = i;
            return false;
         }
      }
      failSlot = -1;
      return true;
   }

   // 5番目の残り必要数が0か判定
   final boolean lacksCountFour() {
      // Returns true when slot 4 has nothing outstanding, including when its count is negative.
      if (remainingCounts[4] > 0) {
         return false;
      }
      return true;
   }

   // 必要数量判定を実施
   final boolean meetsThreshold(int stageIndex) {
      switch(category) {
      case(TYPE_KEEP):
         // KEEP scales the limit by cell count: a limit of 50 with 4 cells needs occupants 200.
         // SINK and RELAY use the limit as it is, and any other category fails.
         if (occupants >= GameCanvas.residentCap[stageIndex] * cellCount)
            return true;
         break;
      case(TYPE_SINK):
         if (occupants >= GameCanvas.industrialWorkerCap[stageIndex])
            return true;
         break;
      case(TYPE_RELAY):
         if (occupants >= GameCanvas.commercialWorkerCap[stageIndex])
            return true;
      }
      return false;
   }

   // 次段階までの必要数を読込
   private void loadCounts() {

      // 最終段階の場合は除外
      if (stage == 6) {
         // countTable is read at column stage, so stopping at stage 6 keeps column 6 from being
         // read.
         return;
      }

      // 次段階から現段階を引いた差分で決定
      for(int i = 0; i < 7; i++) {
          // The columns are cumulative, so one step's need is their difference. For example, 5 in
          // column 1 and 8 in column 2 give 3 at stage 2. The byte cast keeps only the low 8 bits.
          remainingCounts[i] = (byte)(GameCanvas.countTable[i][stage] - GameCanvas.countTable[i][stage - 1]);
      }
   }

   // 現段階の必要数を設定
   final void resetCounts() {

      for(int i = 0; i < 7; i++) {
         // This loads the cumulative value of column stage - 1, not a difference.
         remainingCounts[i] = GameCanvas.countTable[i][stage - 1];
      }
   }

   // 残り必要数が段階差分以下か判定
   private boolean countsWithinLimit() {
      
      for(int i = 0; i < 7; i++) {

         // 段階差分を超えていれば失敗
         if (remainingCounts[i] > (GameCanvas.countTable[i][stage] - GameCanvas.countTable[i][stage - 1])) { 
            // releaseClaim adds amounts back, which can push a count past the full step and
            // fail this check.
            failSlot = i;
            return false;
         }
      }
      failSlot = -1;
      return true;
   }

   // 周囲のセルから残り必要数を確保
   final void collectCandidates() {
      int index;

      int originX, originY;      // 原点の座標
      int radius; // パターンの大きさ
      int cellID;
      byte kind;     // パターンの種類
      int i, j, k;   // ループ向け
      int tmpX, tmpY, tmpW, tmpH, tmpE, tmpG; // 一時用領域

      // Because cells is sorted in descending order, the last entry is the smallest position.
      // cellCount must be at least 1 here.
      index = cells[cellCount - 1]; 

      // 探索範囲の基準座標
      originX = index % GameCanvas.mapWidth;
      // The scan starts 60 rows below the base cell. Each step in k moves one column right and one
      // row up, and each step in j moves one column left and one row up.
      originY = index / GameCanvas.mapWidth + 60;
        
      for(k = 0; k < 60 + widthLimit; k++){
         for(j = 0; j < 60 + heightLimit; j++){
            tmpX = originX + k - j;
            tmpY = originY - k - j;
            
            // 領域外は除外
            if((tmpX < 0)
               || (tmpX >= GameCanvas.mapWidth)
               || (tmpY < 0)
               || (tmpY >= GameCanvas.mapHeight2)){
               continue;
            }
            index = (short)(tmpY * GameCanvas.mapWidth + tmpX);
             
            // 使用中で残量のあるセルを候補へ追加
            tmpE = -1;
            // Only cells flagged STATE_USING with a positive amount become candidates, and
            // codeToIndex returning -1 also excludes a cell.
            if ((GameCanvas.capacityLeft[index >> 1] > 0) &&
                (GameCanvas.tileData[index >> 1] & STATE_USING) != 0) {

               // 指定位置の値から種類を取得
               cellID = GameCanvas.stripFlags(GameCanvas.tileData[index >> 1]);
               tmpE = GameCanvas.codeToIndex(cellID);
            }

            if(tmpE != -1 && candidateCount < candidateKinds.length){
            
               // 種類、座標を記録
               candidateKinds[candidateCount] = (short)tmpE;
               candidateCols[candidateCount] = (short)tmpX;
               candidateRows[candidateCount] = (short)tmpY;
               candidateCount++;
            }
         }
      }

      // 残り必要数のある種類について確保
      for(index = 0; index < 7; index++){
         
         if (remainingCounts[index] > 0) {
            for(i = 0; i < GameCanvas.stageTypes[index].length; i++){
         
               kind = GameCanvas.stageTypes[index][i];
               radius = GameCanvas.influenceRadius[kind];

               // パターンの大きさから判定範囲を算出
               tmpX = cells[cellCount - 1] % GameCanvas.mapWidth;
               tmpY = cells[cellCount - 1] / GameCanvas.mapWidth + radius * 2;
               originX = tmpX - (radius * 2 + heightLimit - 1);
               originY = tmpY - (radius * 2 + widthLimit - 1) - (radius * 2 + heightLimit - 1);
               tmpG = radius * 2 + widthLimit - 1 + radius * 2 + heightLimit - 1;
               // The claim area grows with the pattern size. tmpW + 1 and tmpH are its two
               // extents, and tmpG is their sum. For example, radius 1 with widthLimit 2 and
               // heightLimit 2 gives tmpW 2, tmpH 3 and tmpG 6.
               tmpW = radius * 2 + widthLimit - 1 - 1;
               tmpH = tmpG - tmpW - 1;
         
               for(j = 0; j < candidateCount && remainingCounts[index] > 0; j++){
                 
                  // 抽出した種類と一致するものは対象とする
                  if(kind == candidateKinds[j]){
                     tmpE = 1;
                        
                     // 上側の線より外か確認
                     if (candidateCols[j] + candidateRows[j] <= originX + tmpW + originY) {
                        // Each of the four tests compares a sum or difference of column and row,
                        // so the area is bounded by diagonal lines, like the footprint in
                        // fitsFootprint. A candidate on or beyond any line is not claimed.
                        tmpE = 0;
                     }
                     // 右線より外か確認
                     else if (candidateRows[j] + (2 * (originX + tmpG) 
                        - candidateCols[j]) <= originX + tmpG + originY + tmpH - 1) {
                        tmpE = 0;
                     }
                     // 下線より外か確認
                     else if (candidateCols[j] + (2 * (originY + tmpG) 
                        - candidateRows[j]) <= originY + tmpG + originX + tmpH - 1){
                        tmpE = 0;
                     } 
                     // 左線より外か確認
                     else if (2 * (originX + tmpG) - candidateCols[j]
                     + (2 * (originY + tmpG) - candidateRows[j]) <= originX + tmpG 
                           + tmpW - 1 + originY + tmpG) {
                        tmpE = 0;
                     }
                    
                     // 範囲内なら確保
                     if (tmpE == 1) {
                        // claims stores pairs of (position >> 1, claimed amount), using the
                        // same halved index as capacityLeft.
                        cellID = (short)(candidateRows[j] * GameCanvas.mapWidth + candidateCols[j]) >> 1;

                        // 残量が必要数より多い場合は必要数だけ確保
                        if (GameCanvas.capacityLeft[cellID] > remainingCounts[index]) {
                          // The candidate holds more than needed, so only the outstanding count is
                          // claimed and the scan of candidates for this pattern stops.
                          claims[claimCount << 1] = (short)cellID;
                          claims[(claimCount << 1) + 1] = remainingCounts[index];
                          GameCanvas.capacityLeft[cellID] -= remainingCounts[index];
                          remainingCounts[index] = 0;
                          // The count never exceeds 19, so writes never go past the 40-element
                          // array. Once it reaches 19, further pairs land in slot 19 and are not
                          // counted.
                          if((claimCount < (19))){
                             claimCount++;
                          }
                          break;
                        }
                        // それ以外の場合は残量をすべて確保
                        else{
                           // The candidate holds no more than needed, so its whole amount is
                           // claimed, leaving it at 0, and the scan goes on for the rest.
                           claims[claimCount << 1] = (short)cellID;
                           claims[(claimCount << 1) + 1] = GameCanvas.capacityLeft[cellID];
                           remainingCounts[index] -= GameCanvas.capacityLeft[cellID];
                           GameCanvas.capacityLeft[cellID] = 0;
                           if((claimCount < (19))){
                              claimCount++;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // The candidate arrays are static and shared by every tracker. Clearing the count here means
      // each call starts from an empty list.
      candidateCount = 0;
   }

   // 保留中の記録を残り必要数へ戻す
   final void releaseClaim(int buildingCell, int type) {
   // Returns the amount held for a position to the remaining count of the slot for type, then
   // drops that pair.
   int group;
   boolean released;
   
   released = false;
   for(int k = 0; k < claimCount; k++) {
      
      // 一度処理した後は詰めるだけ
      if(released == false){
        // buildingCell is a full position here. It is halved to match the stored index.
        if(claims[k << 1] == (buildingCell >> 1)) {
   
          // 種類に対応する枠へ残りを補充
          group = GameCanvas.groupOf(type);
            
          // Only slots above 0 are refilled. For a slot of 0 or below, the pair stays and the
          // search continues.
          if(group > 0){
                     released = true;
                     remainingCounts[group] += claims[(k << 1) + 1];   
                     // A byte sum past 127 wraps to a negative value. It is clamped to
                     // Byte.MAX_VALUE instead.
                     if(remainingCounts[group] < 0){
                     remainingCounts[group] = Byte.MAX_VALUE;
                  }
                     claimCount--;
                  }else{
                     continue;
                  }
               }else{
                  continue;
               }
      }
         // From the matched pair onward, each pair is overwritten by the next, so only the first
         // match is removed. The count was already reduced, so the last step copies the old final
         // pair down.
         claims[k << 1] = claims[(k + 1) << 1];
         claims[((k << 1) + 1)] = claims[((k + 1) << 1) + 1];
      }
   
   }
}
