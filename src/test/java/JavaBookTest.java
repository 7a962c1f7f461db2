/*
 * JavaBookTest starts the JavaBook MIDlet before each test through MicroEmulator's Headless
 * launcher, with an in-memory record store, and waits for its first form. Each test then drives
 * the MIDlet as a user would, choosing commands, pressing keys and tapping through DisplayAccess.
 * After each event, settle() drains the display's serial queue so the screen set by the handlers
 * is current before anything is checked. The page on show is read by reflection from ReaderCanvas,
 * and bookmarks go straight through PositionStore's static name and position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet JavaBook in MicroEmulator's headless launcher, on the shipped book, and uses it
 * through the emulator's display as a user would.
 */
public class JavaBookTest {
  /**
   * The exact text of the start form's first item, which is also used as the chapter list's title.
   */
  private static final String NOTES = "灯塔手记：一本三章的小书。\n上下键翻页，中键看章节名，顶部进度条可点按跳转。\n";
  /**
   * In list order, so list index i shows TITLES[i] and the bookmark name "/i+1" names it.
   */
  private static final String[] TITLES = {"第一章 海边的灯塔", "第二章 雨夜来客", "第三章 回到岸上"};

  /**
   * Stays null until startMIDlet sees the new MIDlet's display with a screen on it.
   */
  private DisplayAccess display;

  @Before
  public void startMIDlet() throws InterruptedException {
    System.setProperty("java.awt.headless", "true");
    // A new VM holds no bookmark in memory; this one keeps PositionStore's statics across tests.
    PositionStore.chapterName = null;
    PositionStore.chapterPosition = 0;
    // Kept so the wait below can tell the MIDlet just launched from one left current by an earlier
    // test.
    MIDlet previous = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JavaBook"});
    // Polls every 10 ms, at most 500 times (about five seconds). If no screen appears, display
    // stays null and the assertion after the loop throws, failing the test.
    for (int wait = 0; wait < 500 && this.display == null; wait++) {
      Thread.sleep(10);
      // Also requiring a current screen keeps the test from taking the display before the first
      // form is set.
      if (MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
          && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null)
        this.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
    assertTrue(this.display.getCurrent() instanceof Form);
  }

  /** Waits until the events sent so far, and those they send in turn, are handled. */
  private void settle() throws InterruptedException {
    // The first callSerially runs after the events already queued. The second runs after any work
    // those handlers queued in turn.
    for (int round = 0; round < 2; round++) {
      final CountDownLatch done = new CountDownLatch(1);
      this.display.getDisplay().callSerially(() -> done.countDown());
      // A five-second limit turns a stuck event thread into a failed assertion instead of a hung
      // test.
      assertTrue(done.await(5, TimeUnit.SECONDS));
    }
  }

  /**
   * Returns the first command on the current screen whose label matches. If none matches, it
   * throws AssertionError naming the screen.
   */
  private Command find(String label) {
    for (Object ui : this.display.getCurrentUI().getCommandsUI())
      if (((CommandUI) ui).getCommand().getLabel().equals(label))
        return ((CommandUI) ui).getCommand();
    throw new AssertionError("no command " + label + " on " + this.display.getCurrent());
  }

  /** Chooses the current screen's command with this label and returns the screen then shown. */
  private Displayable command(String label) throws InterruptedException {
    // The current screen is passed as the source, as when a user chooses the command on it.
    this.display.commandAction(find(label), this.display.getCurrent());
    settle();
    return this.display.getCurrent();
  }

  /** From the start form, opens the chapter at this position in the list with 阅读. */
  private Canvas open(int index) throws InterruptedException {
    ((List) command("看书")).setSelectedIndex(index, true);
    // The cast fails the test if 阅读 does not bring up a canvas.
    return (Canvas) command("阅读");
  }

  /** Presses the key of this game action on the reader and returns the page then shown. */
  private Page key(int gameAction) throws Exception {
    // Maps the game action to this canvas's key code, so the test does not depend on which
    // physical key the emulator assigns.
    this.display.keyPressed(((Canvas) this.display.getCurrent()).getKeyCode(gameAction));
    settle();
    return page();
  }

  private Page page() throws Exception {
    // Field.get throws IllegalArgumentException if the current screen is not a ReaderCanvas.
    // setAccessible lifts the access check on the field.
    Field page = ReaderCanvas.class.getDeclaredField("currentPage");
    page.setAccessible(true);
    return (Page) page.get(this.display.getCurrent());
  }

  private static void storeBookmark(String name, int position) {
    PositionStore.chapterName = name;
    PositionStore.chapterPosition = position;
    PositionStore.save();
  }

  /** Loads the bookmark as a new VM would, with none in memory. */
  private static void loadBookmark() {
    // Clearing first means the values checked afterwards can only have come from the record store.
    PositionStore.chapterName = null;
    PositionStore.chapterPosition = 0;
    PositionStore.load();
  }

  @Test
  public void startFormShowsTheNotesWithReadAndExit() {
    Form form = (Form) this.display.getCurrent();
    assertEquals("JBook阅读", form.getTitle());
    assertEquals(NOTES, ((StringItem) form.get(0)).getText());
    // Exactly two commands: 看书 and 退出 are checked below, so there can be no third.
    assertEquals(2, this.display.getCurrentUI().getCommandsUI().size());
    find("看书");
    find("退出");
  }

  @Test
  public void exitEndsTheMIDlet() throws InterruptedException {
    MIDlet book = MIDletBridge.getCurrentMIDlet();
    this.display.commandAction(find("退出"), this.display.getCurrent());
    // Waits up to about five seconds for the current MIDlet to change. The assertion then also
    // passes if no MIDlet is current.
    for (int wait = 0; wait < 500 && MIDletBridge.getCurrentMIDlet() == book; wait++)
      Thread.sleep(10);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof JavaBook);
  }

  @Test
  public void chapterListShowsTheChaptersInOrderAndGoesBack() throws InterruptedException {
    Displayable start = this.display.getCurrent();
    List list = (List) command("看书");
    assertEquals(NOTES, list.getTitle());
    assertEquals(TITLES.length, list.size());
    for (int i = 0; i < TITLES.length; i++)
      assertEquals(TITLES[i], list.getString(i));
    assertSame(start, command("返回"));
  }

  @Test
  public void choosingAChapterShowsItsFirstPage() throws Exception {
    List list = (List) command("看书");
    list.setSelectedIndex(1, true);
    // SELECT_COMMAND is what a press on a list item sends, so the chapter opens without going
    // through 阅读.
    this.display.commandAction(List.SELECT_COMMAND, list);
    settle();
    assertTrue(this.display.getCurrent() instanceof ReaderCanvas);
    assertEquals(0, page().startPosition);
    assertTrue(page().text.startsWith(TITLES[1] + "\n"));
  }

  @Test
  public void keysTurnThePagesForwardAndBack() throws Exception {
    open(0);
    Page first = page();
    Page second = key(Canvas.DOWN);
    // A forward flip starts where the previous page's bytes end. UP and LEFT then return the
    // earlier pages' text.
    assertEquals(first.startPosition + first.byteLength, second.startPosition);
    Page third = key(Canvas.RIGHT);
    assertEquals(second.startPosition + second.byteLength, third.startPosition);
    assertEquals(second.text, key(Canvas.UP).text);
    assertEquals(first.text, key(Canvas.LEFT).text);
  }

  @Test
  public void chapterStartGoesBackToTheFirstPage() throws Exception {
    open(0);
    Page first = page();
    for (int i = 0; i < 4; i++)
      key(Canvas.DOWN);
    command("本章开始");
    assertEquals(0, page().startPosition);
    assertEquals(first.text, page().text);
  }

  @Test
  public void chapterNameShowsTheTitleAndGoesBack() throws Exception {
    Canvas reader = open(2);
    Form name = (Form) command("本章名字");
    assertEquals(TITLES[2], ((StringItem) name.get(0)).getText());
    assertSame(reader, command("返回"));
    this.display.keyPressed(reader.getKeyCode(Canvas.FIRE));
    settle();
    assertEquals(TITLES[2], ((StringItem) ((Form) this.display.getCurrent()).get(0)).getText());
  }

  @Test
  public void aboutShowsTheVersionAndGoesBack() throws Exception {
    Canvas reader = open(0);
    Form about = (Form) command("关于");
    assertEquals("关于", about.getTitle());
    assertTrue(((StringItem) about.get(0)).getText().contains("1.03"));
    assertSame(reader, command("返回"));
  }

  @Test
  public void backFromTheReaderStoresTheBookmarkAndSelectsTheChapter() throws Exception {
    // With this bookmark set, 看书 opens the reader directly, and "/2" is the second chapter, at
    // list index 1.
    storeBookmark("/2", 0);
    command("看书");
    Page shown = key(Canvas.DOWN);
    List list = (List) command("返回");
    assertEquals(1, list.getSelectedIndex());
    loadBookmark();
    assertEquals("/2", PositionStore.chapterName);
    assertEquals(shown.startPosition, PositionStore.chapterPosition);
  }

  @Test
  public void aStoredBookmarkResumesAndForwardFlipsStoreIt() throws Exception {
    storeBookmark("/1", 1000);
    assertTrue(command("看书") instanceof ReaderCanvas);
    assertEquals(1000, page().startPosition);
    // Flips 1 to 14 leave the stored 1000 in place; the test expects the bookmark to be written on
    // the fifteenth flip and not before.
    for (int flip = 1; flip < 15; flip++)
      key(Canvas.DOWN);
    loadBookmark();
    assertEquals(1000, PositionStore.chapterPosition);
    Page fifteenth = key(Canvas.DOWN);
    loadBookmark();
    assertEquals(fifteenth.startPosition, PositionStore.chapterPosition);
  }

  @Test
  public void aBookmarkNamingNoChapterOpensTheFirst() throws Exception {
    // There are only three chapters, so "/9" matches none and the first chapter is opened.
    storeBookmark("/9", 0);
    assertTrue(command("看书") instanceof ReaderCanvas);
    assertTrue(page().text.startsWith(TITLES[0] + "\n"));
  }

  @Test
  public void aTapOnTheProgressBarJumpsThere() throws Exception {
    Canvas reader = open(0);
    Page first = page();
    int x = reader.getWidth() / 2;
    this.display.pointerPressed(x, 1);
    settle();
    // The tap maps x over the chapter's 10750 bytes, steps back one page, and is rounded down to
    // an even byte. For example, with width 240, x is 120, giving 5375; with byteLength 300, (5375
    // - 300) / 2 * 2 = 5074.
    int expected = (x * 10750 / reader.getWidth() - first.byteLength) / 2 * 2;
    assertEquals(expected, page().startPosition);
    // This tap at y 13 is below the bar, which was hit at y 1, so the page must not move.
    this.display.pointerPressed(10, 13);
    settle();
    assertEquals(expected, page().startPosition);
  }

  @Test
  public void positionStoreKeepsNameAndPositionInOneRecord() throws Exception {
    storeBookmark("/3", 12);
    storeBookmark("/2", 344);
    RecordStore store = RecordStore.openRecordStore("ExitPosition", false);
    // The second save overwrites the first, leaving a single record holding "name,position" as
    // text.
    assertEquals(1, store.getNumRecords());
    assertEquals("/2,344", new String(store.getRecord(1)));
    store.closeRecordStore();
    loadBookmark();
    assertEquals("/2", PositionStore.chapterName);
    assertEquals(344, PositionStore.chapterPosition);
    store = RecordStore.openRecordStore("ExitPosition", false);
    // The record is cut to "/2" with no comma and no position.
    store.setRecord(1, "/2".getBytes(), 0, 2);
    store.closeRecordStore();
    // The fields still hold "/2" and 344 from the load above, so this checks that a malformed
    // record resets them to null and 0.
    PositionStore.load();
    assertNull(PositionStore.chapterName);
    assertEquals(0, PositionStore.chapterPosition);
  }
}
