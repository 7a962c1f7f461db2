/*
 * Draws the current Page on a canvas and turns keys, commands and taps into BookReader calls for
 * the next, previous or a sought page. The constructor sizes a grid of lines and columns from a
 * medium monospace font, and setReader passes that grid to BookReader.setLayout so pages are cut
 * to what paint lays out. The reading position is written through PositionStore every 15 forward
 * flips and on return to the chapter list. A thin bar at the top shows how far into the chapter
 * the current page ends, and a tap on that strip seeks in proportion.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ReaderCanvas
 * 画布,所有显示内容在此.
 */
class ReaderCanvas extends Canvas implements CommandListener{
  //颜色定义
  private final int colorWhite = 0xFFFFFF;
  private final int colorBlack = 0x000000;
  private final int colorRed   = 0xFF0000;
  private final int colorGreen = 0x00FF00;
  private final int colorBlue  = 0x0000FF;
  private final int colorGray  = 0xCCCCCC;
  private final int colorCyan  = 0x00FFFF;
  
  //当前页面
  private Page currentPage;
  //打印字体
  private Font font;
  
  //画布宽度
  private int width;
  //画布高度
  private int height;
  //行数
  private int lineCount;
  //每行的字符数
  private int charsPerLine;
  //行高
  private int lineHeight;
  //页面上边界
  private int topMargin;
  //页面左边界
  private int leftMargin;
  //每页的字节数，行数 * (每行字符数+2) * 2
  private int pageBytes;
  //翻页计数,用于定期保存位置
  private int flipCount=0;
  //行与行之间的步长
  private final int lineStep=2;
  //字符与字符之间的步长
  private final int columnStep=3;
  //指针控制范围，有触屏的手机点击顶部进度条跳转
  private final int pointerLimit=12;
  
  //命令
  private Command chapterNameCommand;
  private Command returnCommand;
  private Command startCommand;
  private Command aboutCommand;
  //显示
  private Display display;
  private Displayable previous;
  //Reader
  private BookReader reader=null;
  
  //表格显示命令
  private InfoForm infoForm;
  
  /**
   * 构造函数
   */
  public ReaderCanvas() {
    //图形上下文的宽度,高度
    width = getWidth();
    // Column width is one tenth of the width of a five-character CJK sample, which gives one
    // single-width column. For example, a width of 180 with 11-pixel columns gives 16 characters
    // per line and a left margin of 2 from the leftover 4 pixels.
    height = getHeight();
    //设置字体
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    //字体中字符的宽度,用五个汉字宽度的十分之一估算
    int columnWidth=font.stringWidth("示例作者名")/10;
    //页面上每行可打印的字符数
    charsPerLine = width / columnWidth;
    //页面左边界
    leftMargin = (width % columnWidth) / 2;
    //字体高度
    lineHeight = font.getHeight();
    //页面上的行数
    lineCount = height / lineHeight;
    //页面上边界
    topMargin = (height - lineCount * lineHeight) / 2;
    //topMargin小于2则令为2
    if (topMargin < 2) {
      // The top margin is kept at 2 or more so text clears the 2-pixel progress bar. For example,
      // a height of 208 with 18-pixel lines gives 11 lines and a margin of 5; with 16 columns,
      // pageBytes is 11*18*2 = 396, the byte cap handed to BookReader.
      topMargin = 2;
    }
    //每页最大字节数
    pageBytes = lineCount * (charsPerLine + 2) * 2;
    //生成命令
    //章节名字
    this.chapterNameCommand=new Command("本章名字",Command.SCREEN,1);
    //本章开始
    this.startCommand=new Command("本章开始",Command.SCREEN,2);
    //返回
    this.returnCommand=new Command("返回",Command.BACK,3);
    //关于 
    this.aboutCommand=new Command("关于",Command.SCREEN,5);
    //命令加入显示
    this.addCommand(this.chapterNameCommand);
    this.addCommand(this.startCommand);
    this.addCommand(this.returnCommand);
    this.addCommand(this.aboutCommand);
    //处理事件是自身
    this.setCommandListener(this);    
  }
  /**
   * Reader
   */
  public void setReader(BookReader reader){
    // Must run before start, since seekTo reads through the reader; the layout given here makes
    // BookReader cut pages to the grid that paint draws.
    this.reader=reader;
    this.reader.setLayout(lineCount,charsPerLine,pageBytes);
    //表格显示命令
    this.infoForm=new InfoForm();
  }
  /**
   * 开始
   * @param d 显示
   * @param p 之前页面
   */
  public void start(Display d,Displayable p,int startPosition){
    //显示界面
    this.display=d;
    //前一个界面
    this.previous=p;
    // The canvas is shown before the seek, and seekTo repaints once the page is read.
    this.display.setCurrent(this);
    //移动到指定位置
    this.seekTo(startPosition);
  }
  /**
   * 关于
   */
  private void showAbout(){
    infoForm.showAbout(this.display);
  }
  /**
   * 返回章节列表
   */
  private void returnToList(){
    //保存位置并关闭文件
    PositionStore.chapterName = this.reader.getFileName();
    // The start of the page on screen is saved, so reopening the chapter shows that page again.
    PositionStore.chapterPosition = this.currentPage.startPosition;
    PositionStore.save();
    this.reader.close();
    //返回列表位置，将列表选择位置定位到所返回的章节
    // Assumes the file name is "/" followed by the chapter's 1-based list position, e.g. "/3"
    // selects item 2. A non-numeric name makes parseInt throw NumberFormatException.
    int fileNumber = Integer.parseInt(PositionStore.chapterName.substring(1))-1;
    this.display.setCurrent(this.previous);
    // list is the static List built by ChapterMenu.show.
    ChapterMenu.list.setSelectedIndex(fileNumber,true);
  }
  /**
   * 上一页
   */
  private void prevPage(){
    //调用Reader的prevPage
    this.currentPage = this.reader.prevPage();
    //paint显示
    this.repaint();
  }
  /**
   * 下一页
   */
  private void nextPage(){
    //调用Reader的nextPage
    this.currentPage = this.reader.nextPage();
    //paint显示
    this.repaint();
    //设置位置记录器
    this.flipCount++;
    // The bookmark is written on every 15th forward flip. prevPage never saves.
    if(this.flipCount>=15){
      this.flipCount = 0;     //每翻15页进行一次记录
      PositionStore.chapterName = this.reader.getFileName();
      PositionStore.chapterPosition = this.currentPage.startPosition;
      PositionStore.save();
    }
  }
  /**
   * 显示章节名字
   */
  public void showChapterName(){
    //显示当前章节名字
    infoForm.showChapterName(this.display);
  }
  /**
   * 移动到指定位置
   */
  private void seekTo(int position){
    // seekPage also clears the back history; a null page from a failed read makes paint show the
    // error text.
    this.currentPage = this.reader.seekPage(position);
    this.repaint();
  }
  /**
   * 命令处理
   */
  public void commandAction(Command c,Displayable d){    
    // Start seeks to byte 0; the about and chapter-name screens return here through InfoForm.
    if(c==this.returnCommand)
      this.returnToList();
    else if(c==this.startCommand)
      this.seekTo(0);
    else if(c==this.chapterNameCommand)
      this.showChapterName();
    else if(c==this.aboutCommand)
      this.showAbout();
  }
  /**
   * 按键事件处理
   */
  protected void keyPressed(int keyCode){
    // Keys are matched on their game action: UP or LEFT go back, DOWN or RIGHT go forward, and
    // FIRE shows the chapter name.
    switch(this.getGameAction(keyCode)){
      case Canvas.UP:           //上一页
      case Canvas.LEFT:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4: {
        this.prevPage(); break;
        }
      case Canvas.DOWN:         //下一页
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8: {
        this.nextPage(); break;
        }
      case Canvas.FIRE:         //显示章节名称
      case Canvas.KEY_NUM5: {
        this.showChapterName(); break;
        }
      default:
        break;
    }
  }
  /**
   * 按键处理
   */
  protected void keyRepeated(int keyCode){
    // Holding a key repeats the same action, so pages keep flipping.
    this.keyPressed(keyCode);
  }
  /**
   * 触笔处理(无此键位的手机)
   */
  protected void pointerPressed(int x,int y){
    // Only taps on the top strip, up to 12 pixels down, seek. x is mapped to a byte offset in
    // proportion to the width, and then one page length is subtracted so the page end, which the
    // bar marks, lands near the tap: width 240, size 48000 and x 120 give 24000, minus a 390-byte
    // page gives 23610.
    if(this.reader!=null && this.reader.getSize()>0 && y>=0 && y<=this.pointerLimit){
      //文件总长度，跳到位置除以总长度
      int size = this.reader.getSize();
      //估算位置
      x = x * size / this.width;
      //跳转到位置
      this.seekTo(x-currentPage.byteLength);
    }
  }
  /**
   * 画面显示
   */
  public void paint(Graphics graphics) {
    //清除内存
    System.gc();
    //填充白色图形背景区域
    graphics.setColor(this.colorWhite);
    graphics.fillRect(0, 0, this.width, this.height);
    // A missing reader, an empty chapter or a failed read each draw only the error text.
    if(this.reader==null || this.reader.getSize()==0 || this.currentPage == null || this.currentPage.text==null) {
      //显示Error
      graphics.setColor(this.colorBlack);
      graphics.drawString("Error!", 0, 0, Graphics.TOP | Graphics.LEFT);
      return;
    }
    //最高位置显示进度条
    graphics.setColor(this.colorGray);
    graphics.drawRect(0,0,this.width,2);
    graphics.setColor(this.colorBlue);
    int position = this.currentPage.startPosition+this.currentPage.byteLength;
    // The bar marks the end of the page on screen: width 240, page end 24000 and size 48000 fill
    // 120 pixels.
    graphics.fillRect(0,0,this.width*position/this.reader.getSize(),2);
    //设置颜色,字体
    graphics.setColor(this.colorRed);
    graphics.setFont(this.font);
    graphics.setColor(this.colorBlack);
    
    //text的当前索引位置
    int index=0;
    //行计数
    int line=0;
    //取字符串中的一行

    String s = currentPage.text;
    int len = s.length();
    //两个条件：字符是否到头，行数是否到头
    while(index<len && line<this.lineCount) {
      //列数为0
      int columnCount=0;
      //将某行取出
      StringBuffer lineBuffer=new StringBuffer("");
      //如果字符没有越界，列数小于最大
      while(index<len && columnCount<this.charsPerLine-1){
        // Columns are counted as in BookReader.readPage, which was given the same charsPerLine:
        // characters 1-255 take one column and others two, up to charsPerLine-1.
        char c = s.charAt(index++);
        //回车的话，则跳过本次循环
        if(c == '\r')
          continue;
        //换行符，需要结束本行
        if(c == '\n')
          break;
        //将从text中取出的字符加入行
        lineBuffer.append(c);
        //单字节字符宽度为1,其他为2
        if(c > 0 && c < 256)   
          columnCount += 1;
        else
          columnCount += 2;
      }
      //将行显示
      if(lineBuffer.length()>0){
        // Lines that end up empty, such as blank lines, are not drawn and take no row, matching
        // readPage, which does not count them.
        graphics.drawString(lineBuffer.toString(), this.leftMargin, topMargin + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        //是否换行
        line += 1;
      }
    }
  }
}
