/*
 * Turns short strings into numbers by pairing them character by character. alignPair pads the
 * shorter string with its own characters. sumHex, diffHex, andHex and xorHex then combine each
 * pair of character codes, write each result as hex digits, append "00" for every pair short of 8
 * and parse the whole as a base-16 BigInteger. toDigits and reverseSuffix derive the operands, and
 * PayloadDecoder chains the steps together. The class keeps no state; each combining method
 * creates a fresh HexCodec only to call alignPair.
 */
package com.dalrira.news.feed.toutiao2.crypto;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class HexCodec {
    /**
     * Maps each character code to a small digit. The first two codes are taken mod 8 and raised to
     * 3 when they fall at or below 3, so they land in 3 to 7. Later codes are taken mod 4, giving
     * 0 to 3. Example: "abc" has codes 97, 98, 99, giving 97%8=1→3, 98%8=2→3 and 99%4=3, so [3, 3,
     * 3]. An empty string gives an empty list.
     */
    public List<Integer> toDigits(String str) {
        List<Integer>list = new ArrayList<>();
        char[] sz = str.toCharArray();
        int itemValue = 0;
        for(int i=0;i<sz.length;i++){
            itemValue = sz[i];
            if(i<2){
                itemValue = itemValue %8;
                if(itemValue<=3){
                    itemValue = 3;
                }
                list.add(itemValue);
            }else {
                list.add(itemValue %4);
            }

        }
        return list;
    }

    //截取后几位逆序
    public String reverseSuffix(String str,int lenValue){
        // lenValue must lie between 0 and str.length(), or substring throws
        // StringIndexOutOfBoundsException; 0 yields an empty string.
        String strgetpre = str.substring(str.length() - lenValue, str.length());
        StringBuilder strxx = new StringBuilder();


        String str2 = "";
        // Walks the suffix from its last character to its first, so "12345" with lenValue 3 gives
        // "543".
        for (int i = strgetpre.length();i>0;i--){
            str2 = strgetpre.substring(i-1,i);
            strxx.append(str2);
        }
        return strxx.toString();
    }
    //字符串补位
    public  List<List<String>> alignPair(String str1,String str2){
        // Returns two lists of one-character strings of equal length, the first for str1 and the
        // second for str2.
        List<List<String>>strBit = new ArrayList<>();
        List<String>listIdx1 = new ArrayList<>();
        List<String>listIdx2 = new ArrayList<>();
        List<String>strIdxAdd = new ArrayList<>();
        for(int i= 0;i<str1.length();i++){
            listIdx1.add(str1.substring(i,i+1));
        }
        for(int i= 0;i<str2.length();i++){
            listIdx2.add(str2.substring(i,i+1));
        }
        // The shorter side is extended with its own characters, read from a doubled copy of
        // itself. For "abcde" with "xy" the padding comes from "xyxy", so the second list becomes
        // x, y, x, y, x. The padding reads at most twice the shorter length, so a larger
        // difference makes get throw IndexOutOfBoundsException, as does an empty shorter string
        // paired with a non-empty one.
        int lenDiff = listIdx1.size() - listIdx2.size();
        if (lenDiff>0){
            strIdxAdd.addAll(listIdx2);
            strIdxAdd.addAll(listIdx2);
            for (int j =0;j<lenDiff;j++){
                listIdx2.add(strIdxAdd.get(j));
            }

        }else if (lenDiff<0){
            lenDiff= 0-lenDiff;
            strIdxAdd.addAll(listIdx1);
            strIdxAdd.addAll(listIdx1);
            for (int j =0;j<lenDiff;j++){
                listIdx1.add(strIdxAdd.get(j));
            }
        }
        strBit.add(listIdx1);
        strBit.add(listIdx2);
        return strBit;
    }
    //hex加法运算
    public BigInteger sumHex(String str1,String str2){
        HexCodec dese = new HexCodec();

        List<List<String>>listsum = dese.alignPair(str1,str2);
        List<String>listIdx1 = listsum.get(0);
        List<String>listIdx2 = listsum.get(1);



        String strAnd = "";
        char c1 = 0;
        char c2 = 0;
        StringBuilder xxx = new StringBuilder();
        // Each pair of codes is added and written in hex, with a leading 0 when the sum has one
        // digit; for '1' (0x31) and '2' (0x32) the pair contributes "63".
        for(int i=0;i<listIdx1.size();i++){
             c1 = listIdx1.get(i).toCharArray()[0];
            c2 = listIdx2.get(i).toCharArray()[0];
            strAnd = Integer.toHexString(c1 + c2);
            if(strAnd.length()<2){
                xxx.append("0");

            }
            String strxx = Integer.toHexString(c2 + c1);

            xxx.append(strxx);
        }
        // Fewer than 8 pairs get one "00" per missing pair; for 5 pairs, three groups are
        // appended. Because the zeros go on the right, this multiplies the value by a power of
        // 256. Two empty inputs give 16 zeros and the result 0.
        if(listIdx1.size()<8){
            for(int j=0;j<8 -listIdx1.size();j++){
                xxx.append("00");
            }

        }
        // The padding guarantees at least one digit whenever there are fewer than 8 pairs, so the
        // parse never sees an empty string.
        BigInteger bi1 = new BigInteger(xxx.toString(), 16);
        return bi1;
    }
    //hex减法运算
    public BigInteger diffHex(String str1,String str2){
        HexCodec dese = new HexCodec();

        List<List<String>>listsum = dese.alignPair(str1,str2);
        List<String>listIdx1 = listsum.get(0);
        List<String>listIdx2 = listsum.get(1);



        String strAnd = "";
        int lenAdd = 0;
        int c1 = 0;
        int c2 = 0;
        StringBuilder xxx = new StringBuilder();
        for(int i=0;i<listIdx1.size();i++){
            c1 = listIdx1.get(i).toCharArray()[0];
            c2 = listIdx2.get(i).toCharArray()[0];
            // Uses the absolute difference of the codes, so operand order does not matter. 'a'
            // (0x61) against '3' (0x33) gives "2e", and '5' against '3' gives 2, written "02".
            lenAdd = c1 - c2;
            if(lenAdd<0){
                lenAdd = 0-lenAdd;
            }
            strAnd = Integer.toHexString(lenAdd);
            if(strAnd.length()<2){
                xxx.append("0");

            }

            String strxx = Integer.toHexString(lenAdd);
            xxx.append(strxx);
        }
        if(listIdx1.size()<8){
            for(int j=0;j<8 -listIdx1.size();j++){
                xxx.append("00");
            }

        }
        BigInteger bi1 = new BigInteger(xxx.toString(), 16);
        return bi1;
    }
    //hex与运算
    public BigInteger andHex(String str1,String str2){
        HexCodec dese = new HexCodec();

        List<List<String>>listsum = dese.alignPair(str1,str2);
        List<String>listIdx1 = listsum.get(0);
        List<String>listIdx2 = listsum.get(1);



        String strAnd = "";
        char c1 = 0;
        char c2 = 0;
        StringBuilder xxx = new StringBuilder();
        for(int i=0;i<listIdx1.size();i++){
            c1 = listIdx1.get(i).toCharArray()[0];
            c2 = listIdx2.get(i).toCharArray()[0];
            // Bitwise AND of the two codes: 'a' (0x61) and 'c' (0x63) give 0x61, written "61",
            // while results below 0x10 get a leading 0.
            strAnd = Integer.toHexString(c1 & c2);
            if(strAnd.length()<2){
                xxx.append("0");

            }
            String strxx = Integer.toHexString(c2 & c1);

            xxx.append(strxx);
        }
        if(listIdx1.size()<8){
            for(int j=0;j<8 -listIdx1.size();j++){
                xxx.append("00");
            }

        }
        BigInteger bi1 = new BigInteger(xxx.toString(), 16);
        return bi1;
    }
    //hex异或运算
    public BigInteger xorHex(String str1,String str2){
        HexCodec dese = new HexCodec();

        List<List<String>>listsum = dese.alignPair(str1,str2);
        List<String>listIdx1 = listsum.get(0);
        List<String>listIdx2 = listsum.get(1);


        String strAnd = "";
        char c1 = 0;
        char c2 = 0;
        StringBuilder xxx = new StringBuilder();
        for(int i=0;i<listIdx1.size();i++){
            c1 = listIdx1.get(i).toCharArray()[0];
            c2 = listIdx2.get(i).toCharArray()[0];

            // 'a' (0x61) XOR 'c' (0x63) is 2, written "02"; identical characters give "00".
            strAnd = Integer.toHexString(c1 ^ c2);
            if(strAnd.length()<2){
                xxx.append("0");

            }
            String strxx = Integer.toHexString(c2 ^ c1);

            xxx.append(strxx);
        }
        if(listIdx1.size()<8){
            for(int j=0;j<8 -listIdx1.size();j++){
                xxx.append("00");
            }

        }
        BigInteger bi1 = new BigInteger(xxx.toString(), 16);
        return bi1;
    }
}
