package cn.jpush.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.util.Logger;

import java.util.List;

final class WifiScanReceiver extends BroadcastReceiver {
   final LocationCollector owner;
   static final String[] strings;

   static {
      strings = new String[]{decode(""), decode(""), decode("")};
   }

   // Strings are stored XOR-masked with a repeating five-value key.
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 40;
            break;
         case 1:
            key = 96;
            break;
         case 2:
            key = 97;
            break;
         case 3:
            key = 86;
            break;
         default:
            key = 121;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   public final void onReceive(Context context, Intent intent) {
      String action;
      if(this.owner.skipReceivers && LocationCollector.hasRequiredPermissions(this.owner.context)) {
         if(this.owner.scanState != 2) {
            return;
         }

         action = intent.getAction();
         if(strings[1].equals(action)) {
            this.owner.handler.removeMessages(5);
            long elapsed = System.currentTimeMillis() - this.owner.scanStartTime;
            if(elapsed <= 4000L) {
               this.owner.handler.sendEmptyMessage(5);
            } else {
               this.owner.handler.sendEmptyMessageDelayed(5, 4000L);
            }
         } else {
            if(!this.owner.wifiToggled) {
               return;
            }

            action = intent.getAction();
            if(!strings[0].equals(action)) {
               return;
            }

            int changedState = intent.getIntExtra(strings[2], 4);
            if(changedState == 2) {
               this.owner.scanning = true;
               LocationCollector.scheduleScan(this.owner, false);
               Logger.info();
            }
         }

         return;
      }

      int wifiState = intent.getIntExtra(strings[2], 4);
      if(wifiState == 3) {
         boolean scanStarted = this.owner.wifiHelper.getWifiManager().startScan();
         long startTime = System.currentTimeMillis();

         // Poll for scan results, giving up after ten seconds.
         while(scanStarted) {
            try {
               if(intent.getIntExtra(strings[2], 4) != 3) {
                  return;
               }

               List scanResults = this.owner.wifiHelper.getWifiManager().getScanResults();
               if(scanResults == null || scanResults.size() == 0) {
                  long now = System.currentTimeMillis();
                  if(now - startTime <= 10000L) {
                     continue;
                  }

                  this.owner.cellArray = this.owner.wifiHelper.getAccessPointsJson();
                  this.owner.context.unregisterReceiver(this.owner.receiver);
                  if(!this.owner.skipReceivers) {
                     this.owner.onLocationUpdated();
                  }
                  return;
               }
            } catch (Exception exception) {
               Logger.error();
               return;
            }

            scanStarted = false;
            this.owner.cellArray = this.owner.wifiHelper.getAccessPointsJson();
            this.owner.context.unregisterReceiver(this.owner.receiver);
            if(!this.owner.skipReceivers) {
               this.owner.onLocationUpdated();
            }
         }
      }
   }

   WifiScanReceiver(LocationCollector owner, byte unused) {
      this(owner);
   }

   private WifiScanReceiver(LocationCollector owner) {
      this.owner = owner;
   }
}
