/*
 * Reads one chapter resource as 2-byte characters, low byte first, and cuts it into pages sized by
 * setLayout, with each page's text ending in a chapter-name block. nextPage, prevPage and seekPage
 * all go through readPageAt. It first checks a five-page cache keyed by start position; otherwise
 * it moves the single stream forward by skipping or reopens it to go back, and then readPage
 * decodes from the shared position. A history stack of page starts, filled by nextPage and cleared
 * by seekPage, open and close, lets prevPage return to earlier pages. open must succeed first, and
 * it leaves a placeholder page at 0 for nextPage to build on.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * BookReader.java
 * 读文件,并在每页末尾加上章节名字
 */
public class BookReader {
  //本章的章节名字
  public static String chapterName;
  //文件名
  private String fileName;
  //标题
  private String title;
  //章节名字标志
  private String header;
  //字节长度
  private int size;
  //前页记录堆栈
  private Stack history;
  //历史记录堆栈的长度限制
  private final int historyLimit=7;
  //页面缓存
  private Vector pageCache;
  //页面缓存大小
  private final int cacheSize=5;
  //数据流
  private DataInputStream stream;
  //当前位置
  private int position;
  //当前页面
  private Page current ;
  //是否末尾
  private boolean eof;
  //每页最大字节数
  private int pageBytes;
  //总行数
  private int pageLines;
  //每行的字符数
  private int lineChars;
  /**
   * 构造函数
   * @param chap 章节(文件名,标题,文件大小)
   */
  public BookReader(Chapter chap){
    // The file name is resolved by reopen; the size is only used for clamping in seekPage and for
    // the canvas progress bar.
    fileName=chap.name;
    title=chap.title;
    size=chap.size;
    stream=null;
    eof=false;
    position=0;
    current=null;
    history=new Stack();
    // Capacity is one above the limit because nextPage pushes before it trims the stack back to
    // seven entries.
    history.ensureCapacity(historyLimit+1);
    pageCache=new Vector();
    pageCache.ensureCapacity(cacheSize+1);
    //默认返回页面字节数
    pageBytes=10;
    //默认返回页面行数
    pageLines=1;
    //默认返回页面字符数
    lineChars=10;
    //具体章节名字
    chapterName = this.title;
    //格式化章节名字为头部
    header="\n***本章名字***\n" + chapterName + "\n***本章结束***\n";
  }
  /**
   * 设置Layout 
   * 设置返回页面的行数和一行字符数(通过画布对象ReaderCanvas获得)
   */
  public void setLayout(int lines,int chars,int bytes){
    // Takes effect on the next page read from the stream; pages already in the cache keep the
    // layout they were cut with.
    pageLines = lines;
    lineChars = chars;
    //每页最大字节数
    pageBytes = bytes;
  }
  /**
   * 返回文件名
   */
  public String getFileName() {
    return fileName;
  }
  /**
   * 返回文件大小
   */
  public int getSize() {
    return size;
  }
  /**
   * 后一页
   */
  public Page nextPage(){
    // The next page starts where the current one ends; right after open the current page is the
    // placeholder at 0 with length 0, so the first call reads from the start. Only a current page
    // with text beyond the header block is pushed, which keeps the placeholder out of history, and
    // trimming from index 0 drops the oldest entries so at most seven pages can be stepped back.
    try{
      //当前的位置加上当前页的字节数
      Page page=this.readPageAt(this.current.startPosition+this.current.byteLength);
      //读取没错,加入History
      if(current!=null && current.text.length()>header.length()){
        //将当前页的起始位置加入历史记录堆栈
        this.history.push(new Integer(current.startPosition));
        //总长度超过限制,则移去开头
        while(history.size()>historyLimit)
          history.removeElementAt(0);
      }
      // current and history change only after the read succeeds; on IOException both stay as they
      // were and null is returned.
      current=page;
      return page;
    }catch(IOException e){
      return null;
    }
  }
  /**
   * 前一页
   */
  public Page prevPage(){
    //要到达的页面位置
    int position;
    // History holds start positions of pages left by nextPage. Without it, the start is estimated
    // by stepping back pageLines*lineChars rounded down to even: 9 lines of 21 chars give 189,
    // then 188 bytes, which keeps the offset on a 2-byte character boundary. The result is clamped
    // to 0.
    if(!history.empty()){
      //从历史堆栈中取出
      position=((Integer)history.pop()).intValue();
    }else{
      //减去页面行数的一半
      position=current.startPosition-(pageLines*lineChars)/2*2;
      //避免在文件开头处递减
      if(position<0)
        position=0;
    }     
    try{
      //读页面
      current=this.readPageAt(position);
      return current;
    }catch(IOException e){
      return null;
    }
  }
  /**
   * 移动到指定的位置
   * @param destPos 需要移动到的位置
   * @return 目标位置的页面
   */
  public Page seekPage(int destPos){
    //越界检查,避免负数或者超过长度
    if(destPos<0)
      destPos=0;
    else if(destPos>=this.size)
      destPos=this.size-2;
    //保证destPos为2的倍数,Unicode每个字符为两个字节
    int startPosition=(destPos>>1)<<1;
    //清空前页堆栈
    history.removeAllElements();
    // Positions past the end are pulled back to size-2, the last character, and clearing the low
    // bit rounds odd offsets down, e.g. 1235 becomes 1234. History is emptied, so a following
    // prevPage falls back to the estimate.
    try{
      //读页面
      current=this.readPageAt(startPosition);
      return current;
    }catch(IOException e){
      return null;
    }
  }
  /**
   * 读取指定位置的页面
   */
  private Page readPageAt(int startPosition) throws IOException{
    //如果在缓存页中找到,则返回
    Page cachedPage=this.findCached(startPosition);
    // A cache hit returns a copy and leaves the stream untouched, so position may no longer match
    // the page just returned; the branches below handle that on the next miss.
    if(cachedPage!=null)
      return cachedPage;
    // The stream only moves forward: a later target is reached by skipping the difference, an
    // earlier one by reopening and skipping from 0. With position 4000, a request for 6000 skips
    // 2000, while a request for 1000 reopens and skips 1000.
    if(this.stream==null){
      this.reopen();
      this.skipBytes(startPosition);
    }else if(startPosition==position)
      ;//如果当前读取的位置即是要读的,则无须调skipBytes
    else if(startPosition>position)
      //如果当前位置小于起始位置,则直接skipBytes
      this.skipBytes(startPosition-position);
    else{
      //否则重新读并skipBytes处理
      reopen();
      skipBytes(startPosition);
    }
    // readPage starts at position, which equals startPosition unless the stream ended during the
    // skip.
    Page page=readPage();
    //加入缓存
    this.addToCache(page);
    return page;
  }
  /**
   * 在缓存中找startPosition处的页面,找到则返回
   */
  private Page findCached(int startPosition){
    // Linear scan over at most five pages; the first page with the same start wins.
    boolean found=false;
    Page cached=null;
    for(int i=0;i<pageCache.size();i++){
      cached=(Page)pageCache.elementAt(i);
      if(cached.startPosition==startPosition){
        found=true;
        break;
      }
    }
    if(found)
      //找到,则返回
      return cached.copy();
    else
      return null;
  }
  /**
   * 将页面放入缓存
   */
  private void addToCache(Page page){
    //缓存已满时先删除一页
    if(pageCache.size()>=cacheSize){
      //当前位置之后的最近一页
      int nextCachedIndex=this.findNextCachedIndex(this.position);
      //当前位置之后没有缓存页面时,删除起始位置最小的页面
      if(nextCachedIndex<0){
        // When five pages are cached, one is evicted first: the one starting nearest after the
        // stream position (the end of the page just read), otherwise the one with the smallest
        // start. With pages at 0, 400, 800, 1200 and 1600 and position 2000, none lies ahead, so
        // the page at 0 goes.
        int oldestIndex=this.findOldestIndex();
        if(oldestIndex>=0)
          this.pageCache.removeElementAt(oldestIndex);
      }else{
        //删除下一页
        this.pageCache.removeElementAt(nextCachedIndex);
      }
    }
    //将新的页面加入
    this.pageCache.addElement(page.copy());
  }
  /**
   * 找起始位置最小的页面
   */
  private int findOldestIndex(){
    // Returns -1 only for an empty cache; on equal starts the earlier index is kept because the
    // test is strict.
    int indexMin=-1;
    int posMin=Integer.MAX_VALUE;
    for(int i=0;i<this.pageCache.size();i++){
      Page p=(Page)this.pageCache.elementAt(i);
      if(p.startPosition<posMin){
        posMin=p.startPosition;
        indexMin=i;
      }
    }
    return indexMin;
  }
  /**
   * 下一页的页面位置
   * @param currentPosition 当前页面位置
   */
  private int findNextCachedIndex(int currentPosition){
    // Only starts strictly greater than currentPosition count, and the smallest of them is chosen,
    // or -1 when none exists.
    int resultIndex=-1;
    int resultPos=Integer.MAX_VALUE;
    for(int i=0;i<this.pageCache.size();i++){
      Page p=(Page)this.pageCache.elementAt(i);
      if(p.startPosition>currentPosition && p.startPosition<resultPos){
        resultPos=p.startPosition;
        resultIndex=i;
      }
    }
    return resultIndex;
  }
  /**
   * 打开文件
   * @return 是否打开成功
   */
  public boolean open(){
    // Fails when reopen throws or the resource is missing, since reopen then leaves stream null.
    // History and cache are cleared, and the placeholder page makes the first nextPage start at 0.
    try{
      this.reopen();
    }catch(IOException e){
      return false;
    }
    history.removeAllElements();
    this.pageCache.removeAllElements();
    this.current=new Page();
    this.current.startPosition=0;
    this.current.byteLength=0;
    this.current.text = "Error!";
    return this.stream!=null;
  }
  /**
   * 再打开文件
   * @throws IOException
   */
  private void reopen() throws IOException{
    // The name carries the leading slash added by Chapter.parse, so Class.getResourceAsStream
    // treats it as an absolute resource path. Reopening resets position and eof so reads start
    // again at byte 0.
    if(stream!=null)
      stream.close();
    InputStream source=getClass().getResourceAsStream(fileName);
    if(source==null){
      stream=null;
    }else{
      stream=new DataInputStream(source);
    }
    eof=false;
    position=0;
  }
  /**
   * 跳过bytes个字节,移动到目标位置
   * @throws IOException
   */
  private void skipBytes(int bytes) throws IOException{
    int i=bytes;
    //减法递减字节数
    while(i > 0){
      //每次最多跳过2000字节
      int number = i <= 2000 ? i : 2000;
      // skip may return fewer bytes than asked, so the loop repeats, at most 2000 per call, until
      // all are skipped or skip returns 0 at the end of the stream; position counts only the bytes
      // skipped.
      long skipped = stream.skip(number);
      // For example, asking for 5000 bytes when only 3000 remain leaves i at 2000, so position
      // advances by 3000.
      if(skipped<=0)
        break;
      i -= skipped;
    }
    //更新当前位置
    position = position + bytes - i;
  }
  /**
   * 关闭输入流
   */
  public void close(){
    // Close errors are ignored, and the page cache is kept.
    history.removeAllElements();
    try{
      if(stream!=null)
        stream.close();
    }catch(Exception e){}
  }
  /**
   * 读取页面
   * @throws IOException
   */
  private Page readPage() throws IOException{
    //生成新页面
    Page page = new Page();
    //设置起始位置
    page.startPosition = position;
    //索引
    int index = 0;
    //字节数组
    byte[] buffer = new byte[pageBytes];
    //行数
    int line=0;
    //index小于pageBytes的条件
    //line小于pageLines的条件
    while(index<pageBytes && line<pageLines){
      //如果本行只是换行符则为true
      boolean isEmpty=false;
      //当前行的字符数
      int columns = 0;
      // Each character is read as a low byte then a high byte. A line ends at a newline or once
      // columns reach lineChars-1, with ASCII counting one column and other characters two; with
      // lineChars 20, a run of Chinese characters stops after 10 of them (20 columns). pageBytes
      // is even, so the check before each pair keeps both writes inside buffer.
      while(index<pageBytes && columns<lineChars-1){
        try{
          //先读低位再读高位
          byte lowByte = stream.readByte();
          byte highByte = stream.readByte();
          //整个字节长度
          page.byteLength += 2;
          //如果是回车符,则忽略本字符
          if((lowByte == '\r') && (highByte == 0)){
            // Carriage returns are left out of the text but were already counted in byteLength, so
            // the next page still starts after them.
            continue;
          }
          //将高低位都放入字节流
          buffer[index++] = lowByte;
          buffer[index++] = highByte;
          //列数++
          columns += 1;
          //  双字节字符,列数++
          if(highByte!=0) 
            columns += 1;
          //换行
          if((lowByte=='\n') && (highByte==0)){
            //此行列数为1，为空行
            if(columns==1)
              isEmpty=true;
            // The newline is kept in the buffer; a line holding only a newline does not count
            // toward pageLines, so blank lines do not use up the page.
            break;
          }
        }catch(EOFException e){
          //捕获异常
          eof=true;
          // End of stream ends both loops, so the page may be shorter than the layout allows.
          break;
        }
      }
      //下行
      if(!isEmpty)
        line++;
      //若文件读完,直接退出
      if(eof)
        break;
    }
    //当前位置往前移动字节数
    position = position + page.byteLength;
    // Only the index bytes actually filled are decoded, and header is appended so each page read
    // here ends with the chapter-name block.
    page.text = CharDecoder.decode(buffer,index)+ header;
    return page;
  }
}
