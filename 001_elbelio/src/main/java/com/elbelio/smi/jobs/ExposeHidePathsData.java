/*
 * Holds the parameters of one expose or hide request: port, host group, initiator names, LU
 * identity rows, LUN numbers, transport flag, element name and host mode. ExposeHidePaths stores
 * it as its action item and reads it back in its checks. The constructor stores the arrays by
 * reference, without copying them.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.common.FCPort;

import java.util.Arrays;

class ExposeHidePathsData {
   /**
    * Fields other than isFC, elementName and hostMode are package-private and not final, so
    * same-package code such as checkLunNumList reads portNum directly.
    */
   FCPort fcPort;
   short portNum;
   short hostGrp;
   String[] initiatorPorts;
   /**
    * Each row holds DKC, CU and LDEV at indexes 0, 1 and 2, the order checkLUVals compares them
    * in.
    */
   short[][] luVals;
   short[] sLunNums;

   /**
    * Chooses host group polling over iSCSI target polling in ExposeHidePaths.
    */
   final boolean isFC;
   
   private final String elementName;
   private final int hostMode;
   public ExposeHidePathsData(FCPort fcPort,
      short portNum, short hostGrp, String[] initiatorPorts,
      short[][] luVals, short[] sLunNums, boolean isFC, String elementName, int hostMode) {
      super();
      this.fcPort = fcPort;
      this.portNum = portNum;
      this.hostGrp = hostGrp;
      this.luVals = luVals;
      this.sLunNums = sLunNums;
      this.initiatorPorts = initiatorPorts;
      this.isFC = isFC;
      this.elementName = elementName;
      this.hostMode = hostMode;
   }
   
   public String getElementName() {
      return elementName;
   }

   /**
    * @return the fcPort
    */
   protected FCPort getFCPort() {
      return fcPort;
   }

   /**
    * @return the hostGrp
    */
   protected short getHostGrp() {
      return hostGrp;
   }

   /**
    * @return the hostMode
    */
   public int getHostMode() {
      return hostMode;
   }

   /**
    * @return the initiatorPorts
    */
   protected String[] getInitiatorPorts() {
      return initiatorPorts;
   }

   /**
    * @return the luVals
    */
   protected short[][] getLuVals() {
      return luVals;
   }

   /**
    * @return the portNum
    */
   protected short getPortNum() {
      return portNum;
   }

   /**
    * @return the sLunNums
    */
   protected short[] getsLunNums() {
      return sLunNums;
   }

   public boolean isFC() {
      return isFC;
   }

   /**
    * Arrays go through Arrays.toString, so a null array prints as null. luVals rows are joined by
    * commas inside quotes; for example, {{0,1,5},{0,1,6}} gives "[0, 1, 5],[0, 1, 6]". elementName
    * and hostMode are not printed.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ExposeHidePathsData\nfcPort=");
      builder.append(fcPort);
      builder.append(", portNum=");
      builder.append(portNum);
      builder.append(", hostGrp=");
      builder.append(hostGrp);
      builder.append(",initiatorPorts=\"");
      builder.append(Arrays.toString(initiatorPorts));
      builder.append("\", luVals=");
      
      if(null != luVals) {
         builder.append("\"");
         for(int x=0;x<luVals.length;x++) {
            final short[] luVal = luVals[x];
            if(x > 0) {
               builder.append(",");
            }
            builder.append(Arrays.toString(luVal));
         }
         builder.append("\"");
      } else {
         builder.append("null");
      }
      
      builder.append(", sLunNum=\"");
      builder.append(Arrays.toString(sLunNums));
      builder.append("\"");
      
      return builder.toString();
   }
}
