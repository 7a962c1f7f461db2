/**
 * Parses one "name,size,title" entry: text before the first comma is the file name, the number up
 * to the second comma (or the end) is the size, with a bad number giving 0, and the rest is the
 * title. An entry is accepted only with a nonempty name and a positive size, so a bare name is
 * rejected. On acceptance the name gets a leading "/" and a missing or empty title becomes the
 * 1-based position in brackets, e.g. index 2 gives "[3]".
 */
public class Chapter {
  //长度
  public int size=0;
  //文件名
  public String name=null;
  //标题
  public String title=null;
  /**
   * 解析章节行
   */
  public boolean parse(String s,int index){
    int firstIndex=s.indexOf(',');
    if(firstIndex==-1)
      //只有文件名
      name=s;
    else{
      //读取文件名
      this.name=s.substring(0,firstIndex);
      //读入长度
      int secondIndex=s.indexOf(',',firstIndex+1);
      if(secondIndex==-1){
        try{
          this.size=Integer.parseInt(s.substring(firstIndex+1));
        }catch(NumberFormatException e){
          this.size=0;
        }
      }else{
        try{
          this.size=Integer.parseInt(s.substring(firstIndex+1,secondIndex));
        }catch(NumberFormatException e){
          this.size=0;
        }
        //读取标题
        this.title=s.substring(secondIndex+1);
      }
    }
    if(name.length()>0 && size>0){
      name="/"+name;
      if(title==null || title.length()==0)
        title="["+(index+1)+"]";
      return true;
    }
    return false;
  }
}
