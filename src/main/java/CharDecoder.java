/**
 * CharDecoder
 *  结合字符高低位, 得到Unicode编码值
 *  负的字节值加256
 */
public class CharDecoder {
  /**
   * 将指定的长度(limit)数组(data)转为String
   */
  public static String decode(byte[] data,int limit){
    StringBuffer sb = new StringBuffer("");
    // Bytes are taken in pairs, low then high; adding 0x100 turns signed bytes into 0-255, e.g.
    // low -76 and high 0x4E give 0xB4 + 0x4E00 = 0x4EB4.
    for(int i=0;i<limit;){
      //  求低位
      int low = data[i++];
      if(low < 0) low += 0x100;
      //  求高位
      int high = data[i++];
      if(high < 0) high += 0x100;
      //  结合高低位,得到Unicode编码值
      sb.append((char)(low + (high << 8)));
    }
    return sb.toString();
  }  
}
