/**
 * Runs one loading job on its own thread, chosen by the action code. Action 2 first sets up
 * storage, settings and three resources. Actions 0 and 2 then reset the canvas and cursor. Actions
 * 3, 6 and 8 release sounds and build a fresh game: action 6 fills it from save 2 when that save
 * exists, and action 8 from save 3. Unless something throws, the thread marks loading done, sets
 * HG.ready and progress to 100, and waits 200 ms; actions 3, 6 and 8 then enter mode 1 and resume.
 * Any Throwable sets result to -1 instead.
 */
final class ActionThread extends Thread {
  protected int action;
  protected int argument;
  protected int result;
  protected int progress = 0;

  protected ActionThread(int action, int argument, int result) {
    this.action = action;
    this.argument = argument;
    this.result = result;
  }

  public final void run() {
    try {
      int kind;
      switch (action) {
        case 2:
          {
            HG.rebuildTasks();
            GameUtil.initStorage();
            Settings.load();
            GameUtil.loadResource("/gt");
            GameUtil.loadResource("/c");
            GameUtil.loadResource("/f");
            GameUtil.openResources();
            GameUtil.closeResources();
            MenuScreen.initMoreGames();
            break;
          }
      }
      switch ((kind = action)) {
        case 0:
          {
            GameUtil.releaseSound(1);
            GameUtil.resetCanvas();
            GameUtil.setCursor(5, true);
            break;
          }
        case 2:
          {
            GameUtil.resetCanvas();
            GameUtil.setCursor(1, true);
            break;
          }
        case 8:
        case 6:
        case 3:
          {
            GameUtil.resetCanvas();
            GameUtil.setCursor(3082, true);
            GameUtil.setFlag(0, true);
            GameUtil.releaseSound(1);
            GameUtil.releaseSound(2);
            GameUtil.releaseSound(3);
            GameUtil.releaseSound(5);
            GameUtil.releaseSound(6);
            GameUtil.releaseSound(7);
            GameUtil.releaseSound(4);
            // newGame has to come before the loads below, because it empties the unit list and
            // allocates the stats and capacity arrays that GameState.load writes into.
            GameState.newGame();
            if (kind == 6) {
              EconomyManager.loadCount();
              if (GameUtil.hasSaveSlot(2)) GameState.load(2);
            }
            if (kind == 8) {
              GameState.load(3);
            }
            // An argument of -2 keeps the slot the load set. Any other value becomes the slot, and
            // save byte 14 keeps the largest slot seen so far.
            if (argument != -2) {
              GameState.slot = argument;
              if (argument > HG.getSaveByte(14)) {
                HG.setSaveByte(14, GameState.slot);
                HG.writeSave();
              }
              TutorialScript.setupLevel();
            }
            HG.setProgress(25);
            break;
          }
        default:
          break;
      }
      GameUtil.setLoaded(true);
      GameUtil.flush();
      MenuScreen.loadScreenData();
      GameUtil.unlock();
      HG.ready = true;
      progress = 100;
      HG.sleep(200L);
      switch (action) {
        case 8:
        case 6:
        case 3:
          HG.setMode(1);
          GameState.resume();
          break;
        default:
          break;
      }
      System.gc();
    } catch (Throwable throwable) {
      result = -1;
      throwable.getMessage();
    }
  }
}
