/*
 * MIDlet entry point. startApp loads the chapter configuration through ChapterMenu and shows a
 * start form with the book notes; it adds a read command only when at least one chapter was
 * accepted, and always adds an exit command. The read command hands the display and this form to
 * ChapterMenu.show, which uses the form as the screen to return to. version and bookName are
 * static, so ChapterMenu and InfoForm read them directly.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * JavaBook
 * BookReader Midlet.
 */
public class JavaBook extends MIDlet implements CommandListener {
  
  //程序版本
  public static String version;
  //书名
  public static String bookName;
  //起始界面
  private Display display;
  private Form form;
  private Command readCommand;
  private Command exitCommand;
  private ChapterMenu menu;
  
  /**
   * 起始界面
   * @see MIDlet#startApp()
   */
  public void startApp() throws MIDletStateChangeException {
    // startApp can run again after a pause, and each run rebuilds the menu and the form.
    version="1.03"; 
    menu=new ChapterMenu();
    this.display=Display.getDisplay(this);
    this.readCommand=new Command("看书",Command.OK,1);
    this.exitCommand=new Command("退出",Command.EXIT,2);
    this.form=new Form("JBook阅读");
    //直接将配置文件中的注释内容显示，在MIDlet界面上
    if(menu.getCount()>0 ){
      // bookName holds the notes text, not the book title read from the configuration, and it
      // becomes the chapter list's title.
      bookName=menu.getNotes();
      this.form.append(bookName);
      this.form.addCommand(this.readCommand);
    }
    this.form.addCommand(this.exitCommand);
    this.form.setCommandListener(this);
    this.display.setCurrent(this.form);
  }

  /**
   * @see MIDlet#pauseApp()
   */
  public void pauseApp() {
  }

  /**
   * @see MIDlet#destroyApp(boolean)
   */
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  /**
   * 处理按钮事件
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public void commandAction(Command c, Displayable d) {
    if(c==this.readCommand){
      //显示读书菜单
      this.menu.show(this.display,this.form);
    }else if(c==this.exitCommand){
      //退出Midlet
      this.notifyDestroyed();
    }
  }

}
