/*
 * Derives a digest from a source string and an id. It splits the string, turns part of it into a
 * number through one of the HexCodec operations, and hashes the id, that number and the source
 * string together through HashHelper.
 */
package com.dalrira.news.feed.toutiao2.crypto;

import java.math.BigInteger;
import java.util.List;

public class PayloadDecoder {
    public String decode(String srcString,String qid){
        HexCodec dese = new HexCodec();
        BigInteger rst = new BigInteger("0");
        String str = qid;
        // Characters 1 to 8 are the operand text, and everything from index 10 drives toDigits.
        // srcString needs at least 13 characters so that the digit list has three entries.
        String strs = srcString.substring(1,9);
        String strInputs = srcString.substring(10);
        List<Integer>list =  dese.toDigits(strInputs);
        // The first two digits are 3 to 7, so the prefix and the reversed suffix both fit in the
        // 8-character slice. The third is 0 to 3 and picks AND, sum, XOR or absolute difference.
        String strPre = strs.substring(0,list.get(0));
        String strSuf = dese.reverseSuffix(strs,list.get(1));
        switch (list.get(2)){
            case 0:
                rst = dese.andHex(strPre,strSuf);
                break;
            case 1:
                rst = dese.sumHex(strPre,strSuf);
                break;
            case 2:
                rst = dese.xorHex(strPre,strSuf);
                break;
            case 3:
                rst = dese.diffHex(strPre,strSuf);
                break;
            default:
                break;
        }

        // rst is concatenated in decimal, since string concatenation uses BigInteger.toString().
        return HashHelper.hash(str+rst+srcString);
    }
}
