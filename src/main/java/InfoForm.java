/*
 * Shows two read-only forms, an about screen and the current chapter's name, each with one back
 * command. Both show methods remember the displayable that was current, and the shared
 * commandAction returns to it whatever command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * InfoForm
 * 关于界面与当前章节名字界面
 */

public class InfoForm implements CommandListener{
  
  //只有一个命令,返回
  private Form chapterForm;
  private Form aboutForm;
  private Command backCommand;
  //私有,直接显示
  private Display display; //显示
  private Displayable previous; //显示前一个界面
  
  /**
   * 显示软件信息
   */
  public void showAbout(Display d){
    display = d;
    // Captured before switching, so back returns to the reader canvas that was on screen.
    previous = display.getCurrent();
    //注册返回命令
    backCommand = new Command("返回", Command.BACK, 1);
    aboutForm = new Form("关于");
    aboutForm.append(
      "----软件----\n"+
      "JBookReader" + JavaBook.version + "\n" +
      "作者:示例作者名\n" +
      "reader-home.example\n" +
      "book-site.example\n"
    );
    aboutForm.append("此版本为基本功能版,只有查看当前章节名字和退出保存位置功能,若要书签以及密码保护功能,请用JBookMaker注册版制作.JBookMaker可在以上网址免费注册.");
    aboutForm.addCommand(backCommand);
    aboutForm.setCommandListener(this);
    display.setCurrent(aboutForm);
  }
  /**
   * 显示当前章节的名字
   */
  public void showChapterName(Display d){
    display = d;
    previous = display.getCurrent();
    chapterForm = new Form("当前章节名字:");
    // The static name is the title of the most recently constructed BookReader.
    chapterForm.append(BookReader.chapterName);
    backCommand = new Command("返回", Command.BACK, 3);
    chapterForm.addCommand(backCommand);
    chapterForm.setCommandListener(this);
    display.setCurrent(chapterForm);    
  }
  /**
   * 处理命令
   */
  public void commandAction(Command c,Displayable d){
    //返回
    display.setCurrent(previous);
    // Only chapterForm is dropped here; aboutForm is kept until the next showAbout replaces it.
    chapterForm = null;
    backCommand = null;
    System.gc();
  }
}
