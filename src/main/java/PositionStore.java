import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * PositionStore
 * 书签的保存与提取,利用Midlet的RMS,保存在"ExitPosition"记录存储中
 * 
 */
public class PositionStore {
  public static int chapterPosition; //章节位置
  public static String chapterName;  //章节名字
  
  public PositionStore(){
    chapterPosition=0;
    chapterName=null;
  }
  /**
   * 保存位置信息
   */
  public static void save(){
    try{  
      // Stored as "name,position" in the platform default encoding.
      byte data[] = (chapterName+","+chapterPosition).getBytes();  
      RecordStore r = RecordStore.openRecordStore("ExitPosition", true);//以"ExitPosition"命名的记录存储
      // Only record 1 is used: it is overwritten once it exists, and added otherwise.
      if( r.getNumRecords() >= 1 )
        r.setRecord(1, data, 0, data.length);
      else
        r.addRecord(data, 0, data.length); 
      r.closeRecordStore(); 
    } catch( RecordStoreException e) {}
  }
  /**
   * 载入位置信息
   */
  public static void load(){
    String all = null;
    RecordStore r = null;
    byte data[] = null;
    try{
      r = RecordStore.openRecordStore("ExitPosition", true);
      // With no record, the store is closed and the static fields keep their current values.
      if( r.getNumRecords() >= 1 ){
        //获取第一条记录
        data = r.getRecord(1);
        r.closeRecordStore(); 
        all=new String(data);
        // Splits at the first comma, so the name part must not contain one.
        int startIndex = all.indexOf(',');//读取章节文件名
        if(startIndex != -1){          
          chapterName=all.substring(0,startIndex);
          chapterPosition=Integer.parseInt(all.substring(startIndex+1));
        }else{
          chapterName=null;
          chapterPosition=0;
        }
      }else
        r.closeRecordStore();
    }catch( RecordStoreException e) {
      chapterPosition=0;
      chapterName=null;
    }
  }
}
