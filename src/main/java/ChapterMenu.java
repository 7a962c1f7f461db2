/*
 * Loads the book description from resource "0" through DataInputStream.readUTF: a version number
 * that is parsed and discarded, the book title, an entry count, that many chapter entries, then
 * note strings until the stream ends. show builds an implicit List of the accepted chapter titles
 * and, after loading the saved bookmark, either shows the list or opens a chapter directly, either
 * the bookmarked one or the only one. Opening builds a BookReader, opens it and hands it to a new
 * ReaderCanvas starting at a byte position. list is static, and ReaderCanvas selects an item in it
 * when returning.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * ChapterMenu.java
 * 章节列表
 */
public class ChapterMenu implements CommandListener  {
  //配置文件名称
  private final String resourceName="0";
  
  private Display display;
  private Displayable previous;
  
  //书名
  private String title=null;
  //注释
  private String notes=null;
  //章节数
  private int chapterCount=0;
  //文件名，长度，标题
  public static Chapter[] chapters;
  
  public static String currentChapterName;
  
  public static List list;
  private Command readCommand;
  private Command backCommand;
  
  private ReaderCanvas canvas;
  
  /**
   * 构造函数，读入配置文件
   */
  public ChapterMenu(){
    DataInputStream in;
    // Any exception here, including a missing resource or a malformed number, leaves chapterCount
    // 0 even if some chapters were already stored, so JavaBook offers no read command.
    try{
      InputStream source=getClass().getResourceAsStream(resourceName);
      in=new DataInputStream(source);
      //第一行为版本号,不使用
      Integer.parseInt(in.readUTF());
      //下一行为书名
      title=in.readUTF();
      //下一行为文件数
      chapterCount=Integer.parseInt(in.readUTF());
      //接下来为章节数
      int number=0;
      // A count of 0 or less leaves chapters unset and chapterCount 0.
      if(chapterCount>0){
        // Accepted entries fill the array from 0 up, in their order; chapterCount below counts
        // only them.
        chapters=new Chapter[chapterCount];
        for(int i=0;i<chapterCount;i++){
          Chapter chap=new Chapter();
          //解析成功（文件名不为空且长度大于0）才加入
          if(chap.parse(in.readUTF(),i)){
            chapters[number]=chap;
            number++;
          }
        }
      }
      // For example, 5 entries with 2 rejected give chapterCount 3, leaving slots 3 and 4 empty.
      chapterCount=number;
      
      //接下来读取所有注释
      StringBuffer content=new StringBuffer("");
      try{
        // The loop ends only by an exception: readUTF throws EOFException at the end of the
        // stream, which is the normal exit that stores notes and closes the stream. Empty strings
        // are skipped, and each other string is followed by a newline.
        while(true){
          String s=in.readUTF();
          if(s!=null && s.length()>0){
            content.append(s);
            content.append("\n");
          }        
        }
      }catch(IOException err){
        notes=content.toString();
        in.close();
      }  
    }catch(Exception e){
      chapterCount=0;
    }
  }
  /**
   * 得到文件数
   */
  public int getCount(){
    return chapterCount;
  }
  /**
   * 返回注释
   */
  public String getNotes(){
    return notes;
  }
  /**
   * 生成章节列表
   * @param d 界面显示
   * @param previous 前一个界面
   */
  public void show(Display d, Displayable previous){
    this.display=d;
    this.previous=previous;
    // The list title is JavaBook.bookName, which JavaBook set to these notes.
    list=new List(JavaBook.bookName,List.IMPLICIT);
    //生成所有文件列表
    for(int i=0;i<chapterCount;i++)
      list.append(chapters[i].title,null);
    //如果有文件（书籍可读）
    if(chapterCount>0){
      // Without chapters only the back command is added; choosing an item in an IMPLICIT list also
      // arrives as List.SELECT_COMMAND.
      this.readCommand=new Command("阅读",Command.OK,1);
      list.addCommand(this.readCommand);
    }
    //注册返回命令
    this.backCommand=new Command("返回",Command.BACK,2);
    list.addCommand(this.backCommand);
    list.setCommandListener(this);
    //载入书签位置,如果只有一个文件或有书签,则立即跳入
    PositionStore.load();
    // The list appears when there is not exactly one chapter and no bookmark name is stored;
    // otherwise a chapter opens at once at the saved byte position.
    if(chapterCount!=1 && PositionStore.chapterName==null)
      //显示列表
      display.setCurrent(list);
    else{
      Chapter chap=null;
      Displayable back;
      // Bookmark names carry the leading slash added by Chapter.parse, as chap.name does. With no
      // match, chap stays null and the first chapter opens.
      if(chapterCount!=1){
        //得到书签的文件
        for(int j=0;j<chapterCount;j++){
          if(chapters[j].name.equals(PositionStore.chapterName)){
            chap=chapters[j];
            break;
          }
        }
        if(chap==null)
          chap=chapters[0];//第一个文件
        // Back from the reader leads to the list here, but to the start form in the single-chapter
        // case, where the list was never shown.
        back=list;//返回到列表
      }else{
        chap=chapters[0];
        back=this.previous;//返回到起始界面
      }
      //跳入该文件
      if(openChapter(chap,back,PositionStore.chapterPosition)!=true)
        display.setCurrent(list);
    }
  }
  /**
   * 处理命令
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public void commandAction(Command c, Displayable d) {
    if(c==this.readCommand || c==List.SELECT_COMMAND ){
      //打开所选的书
      int index=list.getSelectedIndex();
      if(index>=0){
        //得到当前文件名字
        currentChapterName = chapters[index].title;
        // A chapter picked from the list always starts at byte 0, and the list title reports a
        // failure.
        if(openChapter(chapters[index],list,0))
          //显示书名
          list.setTitle(JavaBook.bookName);
        else
          //显示出错
          list.setTitle("Can not Open "+chapters[index].title);
      }
    }
    else if(c==this.backCommand){
      //返回
      this.display.setCurrent(previous);
      // Dropping the list and commands means the next show builds fresh ones.
      clear();
    }
  }
  /**
   * 打开特定章节
   * @param chap
   * @param previous
   */
  private boolean openChapter(Chapter chap,Displayable previous,int startPosition){
    System.gc();
    //生成Reader
    BookReader reader=new BookReader(chap);
    //如果打开成功则进行显示。
    if(reader.open()){
      this.canvas=new ReaderCanvas();
      this.canvas.setReader(reader);
      this.canvas.start(this.display,previous,startPosition);
      return true;
    }
    return false;
  }
  
  private void clear(){
    list=null;
    backCommand=null;
    readCommand=null;
    System.gc();
  }
}
