package com.lorvivel.wifiscan.utils;

public class IpUtils {

    public enum IpClass{A,B,C,D}

    public static int getOctet(int rawIp, IpClass ipClass){
        return (rawIp>>(8*ipClass.ordinal())) & 0xFF;
    }

    public static String toDottedString(int rawIp){
        StringBuilder builder = new StringBuilder();
        for(IpClass ipClass : IpClass.values()){
            builder.append(getOctet(rawIp,ipClass));
            if(!(ipClass == IpClass.D)){
                builder.append(".");
            }
        }
        return builder.toString();
    }

    // Prefix length derived from the last octet of the mask; defaults to 24.
    public static int toPrefixLength(int subnetMask) {
        // Only octet D, the highest byte, is read, e.g. 0xC0FFFFFF gives 192 and so 26; values not
        // listed give 24.
        int lastClassOctet = getOctet(subnetMask, IpUtils.IpClass.D);
        if(0 == lastClassOctet){
            return 24;
        } else if(128 == lastClassOctet){
            return 25;
        } else if(192 == lastClassOctet){
            return 26;
        } else if(224 == lastClassOctet){
            return 27;
        } else if(240 == lastClassOctet){
            return 28;
        } else if(248 == lastClassOctet){
            return 29;
        } else if(252 == lastClassOctet){
            return 30;
        } else if(254 == lastClassOctet){
            return 31;
        }
        return 24;
    }
}
