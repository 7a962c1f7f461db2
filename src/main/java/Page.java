/**
 * 页面类
 * 结构为当前页面的起始位置,长度和文字
 *
 */
public class Page {  
  /**
   * Byte offsets into the chapter resource; the following page starts at startPosition +
   * byteLength.
   */
  public int startPosition = 0;   //起始位置(为2的倍数，因为Unicode,最后一位为0）
  public int byteLength = 0;      //占用的字节数（2的倍数)
  public String text = null;      //返回字符串
  
  public Page copy() {
    Page clone = new Page();
    clone.startPosition = this.startPosition;
    clone.byteLength = this.byteLength;
    // The text becomes a new String object, so a cached page and a returned copy do not share one.
    clone.text = new String(this.text);
    return clone;
  }
}
