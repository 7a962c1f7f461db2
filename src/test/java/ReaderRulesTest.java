import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the reader's jobs rest on: BookReader's pages and history on the shipped book,
 * Chapter.parse, CharDecoder and ChapterMenu's index.
 */
public class ReaderRulesTest {
  private static final String HEADER3 = "\n***本章名字***\n第三章 回到岸上\n***本章结束***\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Opens the shipped chapter at this position of the index, with this layout. */
  private static BookReader reader(int index, int lines, int chars, int bytes) {
    new ChapterMenu();
    BookReader reader = new BookReader(ChapterMenu.chapters[index]);
    assertTrue(reader.open());
    reader.setLayout(lines, chars, bytes);
    return reader;
  }

  /** A class loader for the project's classes that finds resources in first before the shipped book. */
  private static ClassLoader loaderReadingFirst(File first) throws Exception {
    URL[] path = {first.toURI().toURL(), ChapterMenu.class.getProtectionDomain().getCodeSource().getLocation(),
        List.class.getProtectionDomain().getCodeSource().getLocation()};
    return new URLClassLoader(path, null);
  }

  @Test
  public void pagesBreakAtColumnsAndLinesAndEndWithTheHeader() {
    // lineChars - 1 = 9 columns: a wide character takes two, the space one.
    Page page = reader(2, 1, 10, 1000).nextPage();
    assertEquals("第三章 回" + HEADER3, page.text);
    assertEquals(10, page.byteLength);
    // The bare line break takes no line; the two \r are skipped but counted.
    page = reader(2, 2, 40, 1000).nextPage();
    assertEquals("第三章 回到岸上\n\n很多年以后，阿满成了一名船长。他的船每次" + HEADER3, page.text);
    assertEquals(64, page.byteLength);
    // The page after the chapter's last one is empty but for the header, and stays.
    BookReader reader = reader(2, 11, 40, 2000);
    for (int flip = 0; flip < 100 && page.byteLength > 0; flip++)
      page = reader.nextPage();
    assertEquals(HEADER3, page.text);
    assertEquals(reader.getSize(), page.startPosition);
    assertEquals(reader.getSize(), reader.nextPage().startPosition);
  }

  @Test
  public void historyHoldsSevenPagesThenStepsBackHalfAPage() {
    BookReader reader = reader(0, 5, 31, 5 * 33 * 2);
    int[] starts = new int[11];
    for (int i = 0; i < starts.length; i++)
      starts[i] = reader.nextPage().startPosition;
    for (int i = 9; i >= 3; i--)
      assertEquals(starts[i], reader.prevPage().startPosition);
    assertEquals(starts[3] - 5 * 31 / 2 * 2, reader.prevPage().startPosition);
  }

  @Test(timeout = 20000)
  public void seekLandsOnAnEvenByteInsideTheFileAndClearsHistory() throws Exception {
    BookReader reader = reader(0, 5, 31, 5 * 33 * 2);
    assertEquals(0, reader.seekPage(-5).startPosition);
    assertEquals(0, reader.prevPage().startPosition);
    assertEquals(reader.getSize() - 2, reader.seekPage(reader.getSize()).startPosition);
    assertEquals(1234, reader.seekPage(1235).startPosition);
    reader.nextPage();
    reader.seekPage(3000);
    assertEquals(3000 - 5 * 31 / 2 * 2, reader.prevPage().startPosition);
    // An index size past the file's end: a chapter in a jar, whose stream skips nothing at the end,
    // opens at the end instead of hanging.
    File jar = this.folder.newFile("book.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new JarEntry("1"));
    out.write("灯塔".getBytes("UTF-16LE"));
    out.close();
    ClassLoader loader = loaderReadingFirst(jar);
    Class<?> chapterClass = loader.loadClass("Chapter");
    Object chapter = chapterClass.newInstance();
    chapterClass.getMethod("parse", String.class, int.class).invoke(chapter, "1,6000,灯塔", 0);
    Class<?> readerClass = loader.loadClass("BookReader");
    Object far = readerClass.getConstructor(chapterClass).newInstance(chapter);
    assertEquals(true, readerClass.getMethod("open").invoke(far));
    Object page = readerClass.getMethod("seekPage", int.class).invoke(far, 5000);
    assertEquals(4, page.getClass().getField("startPosition").get(page));
    assertEquals("\n***本章名字***\n灯塔\n***本章结束***\n", page.getClass().getField("text").get(page));
  }

  @Test
  public void chapterParseAcceptsANameAndSizeAndRejectsTheRest() {
    Chapter chapter = new Chapter();
    assertTrue(chapter.parse("1,10750,第一章 海边的灯塔", 0));
    assertEquals("/1", chapter.name);
    assertEquals(10750, chapter.size);
    assertEquals("第一章 海边的灯塔", chapter.title);
    chapter = new Chapter();
    assertTrue(chapter.parse("2,658,", 4));
    assertEquals("[5]", chapter.title);
    for (String entry : new String[] {",658,无名", "4", "4,0,零", "4,abc,坏", "4,abc"})
      assertFalse(entry, new Chapter().parse(entry, 0));
  }

  @Test
  public void decoderJoinsLowAndHighBytesAboveSevenF() {
    byte[] data = {(byte) 0xE9, 0x00, 0x0C, (byte) 0xFF, 0x41, 0x00};
    assertEquals("\u00E9\uFF0C", CharDecoder.decode(data, 4));
  }

  @Test
  public void rejectedIndexEntriesLeaveNoHole() throws Exception {
    File dir = this.folder.newFolder();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "0")));
    for (String s : new String[] {"1", "书", "3", "1,0,零", "2,658,二", "3,438,三", "注"})
      out.writeUTF(s);
    out.close();
    // ChapterMenu reads "0" through its own class loader, so it is loaded again with dir first.
    Class<?> menu = loaderReadingFirst(dir).loadClass("ChapterMenu");
    assertEquals(2, menu.getMethod("getCount").invoke(menu.newInstance()));
    Object[] loaded = (Object[]) menu.getField("chapters").get(null);
    assertEquals("二", loaded[0].getClass().getField("title").get(loaded[0]));
    assertEquals("三", loaded[1].getClass().getField("title").get(loaded[1]));
  }
}
