package cn.jpush.android.location;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class ScanHandler extends Handler {
   LocationCollector owner;
   private float bestScore;
   private JSONArray bestResult;
   private static final String[] strings;

   static {
      strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   }

   // Strings are stored XOR-masked with a repeating five-value key.
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 122;
            break;
         case 1:
            key = 78;
            break;
         case 2:
            key = 35;
            break;
         case 3:
            key = 40;
            break;
         default:
            key = 23;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   @Override
   public final void handleMessage(Message message) {
      if(this.owner.handler != this) {
         return;
      }

      switch(message.what) {
      case 1:
         this.bestResult = null;
         this.bestScore = Float.MIN_VALUE;
         // falls through into the polling step
      case 2:
         if(this.owner.scanState == 2) {
            JSONArray cells = this.owner.cellCollector.getCellsJson();
            this.owner.cellCollector.getAccuracy();
            if(cells != null && 1.0653532E09F > this.bestScore) {
               this.bestResult = cells;
               this.bestScore = 1.0653532E09F;
            }

            this.sendEmptyMessageDelayed(2, 600L);
            return;
         }
         break;
      case 5:
         if(this.owner.scanState == 2) {
            this.removeMessages(2);
            this.removeMessages(10);
            LocationCollector.updateScanState(this.owner, 3);
            JSONArray[] results = new JSONArray[]{this.bestResult, (JSONArray)null};
            if(this.owner.cellCollector.isGsm()) {
               this.owner.cellCollector.getNeighbourCells();
            }

            this.owner.cellCollector.getBaseStationId();
            if(this.owner.wifiHelper.isWifiEnabled()) {
               results[1] = this.owner.wifiHelper.getAccessPointsJson();
            }

            if(this.bestResult != null) {
               (new StringBuilder(strings[0])).append(this.bestResult.toString()).toString();
               Logger.debug();
               this.owner.setScanResults(this.bestResult);
            }

            if(results[1] != null) {
               (new StringBuilder(strings[5])).append(results[1].toString()).toString();
               Logger.debug();
               this.owner.setCellArray(results[1]);
            }

            LocationCollector.reportResult(this.owner, strings[4]);
            return;
         }
         break;
      case 10:
         if(this.owner.scanState == 1 && !this.owner.scanPending) {
            if(!this.owner.cellCollector.isGsm()) {
               boolean unchanged = this.owner.retryCount == this.owner.cellCollector.getBaseStationId();

               if(!unchanged) {
                  this.sendEmptyMessageDelayed(10, LocationCollector.scanTimeout);
                  return;
               }
            } else {
               if(this.owner.lastCellIds == null || this.owner.lastCellIds.length == 0) {
                  return;
               }

               int[] currentCells = this.owner.cellCollector.getNeighbourCells();
               if(currentCells != null && currentCells.length != 0) {
                  if(this.owner.lastCellIds[0] != currentCells[0]) {
                     LocationCollector.reportResult(this.owner, strings[2]);
                  } else {
                     List lastIds = new ArrayList(this.owner.lastCellIds.length / 2);
                     List currentIds = new ArrayList(currentCells.length / 2);

                     for(int index = 0; index < this.owner.lastCellIds.length; index += 2) {
                        lastIds.add(Integer.valueOf(this.owner.lastCellIds[index]));
                     }

                     for(int index = 0; index < currentCells.length; index += 2) {
                        currentIds.add(Integer.valueOf(currentCells[index]));
                     }

                     int common = 0;
                     for(Object cellId : lastIds) {
                        if(currentIds.contains(cellId)) {
                           ++common;
                        }
                     }

                     int removed = lastIds.size() - common;
                     int added = currentIds.size() - common;
                     boolean changed;
                     if(removed + added > common) {
                        changed = true;
                     } else {
                        changed = false;
                     }

                     if(!changed) {
                        break;
                     }

                     StringBuilder builder = new StringBuilder(String.valueOf(removed));
                     builder.append(strings[1]);
                     builder.append(added);
                     builder.append(strings[3]);
                     builder.append(common);
                     LocationCollector.reportResult(this.owner, builder.toString());
                     return;
                  }
               }
            }

            this.owner.requestScan();
         }
         break;
      default:
         return;
      }
   }
}
