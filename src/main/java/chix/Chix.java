package chix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.GameContext;
import unnamed.HighScores;
import unnamed.QixCanvas;
import unnamed.SplashCanvas;
import unnamed.TitleCanvas;

/**
 * Central MIDlet for the menu, options, level choice and high-score forms. Each form routes its
 * commands back to commandAction, which picks a branch from screenState.
 */
public class Chix extends MIDlet implements CommandListener {

    private static final String title = "ChristmasChix";
    
    // used to store the user choices and settings
    private GameContext settings;
    
    // our current level
    private byte level;
    
    // the highest level we have reached
    private byte maxLevel;

    // state of current screen
    private byte screenState;
    
    // title screen of the game
    public TitleCanvas titleScreen = null;
    
    // screens and menu's
    public Form form;
    private List menu;
    
    // menu commands
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Both commands have the BACK type. commandAction tells them apart only by object identity, so
     * the type plays no part in which branch runs.
     */
    private Command okCommand = new Command("Ok", Command.BACK, 1);
    
    // menu items
    private ChoiceGroup soundChoice;
    private ChoiceGroup vibrationChoice;
    private Gauge levelGauge;
    
    // for entering a name in highscores
    public int score;
    public TextField nameField;

    // to show the form during a certain time
    private Timer timer;
    private TimerTask timerTask;

    // screen codes
    public static final byte SCREEN_OPTIONS = 0;
    public static final byte SCREEN_WON = 1;
    public static final byte SCREEN_GAME_OVER = 2;
    public static final byte SCREEN_HIGH_SCORE_ENTRY = 3;
    public static final byte SCREEN_LEVEL_SELECT = 4;
    public static final byte SCREEN_HIGH_SCORES = 5;
    public static final byte SCREEN_HELP = 6;
    public static final byte SCREEN_LOADING = 7;

    
    /**
     * Reads level and maxLevel from storage before any screen needs them.
     */
    public Chix() {
          
       loadProgress();
       
    }
    
    public void destroyApp(boolean unconditional) {
      
       // remove the current displayable
       Display.getDisplay(this).setCurrent(null); 
       
    }
    
    public void pauseApp() {
    
    }
        
    /**
     * ensureTitleScreen must run before the splash is built, because the splash gets titleScreen
     * as the screen to show when it finishes.
     */
    public void startApp() {
 
      // create the title screen
      ensureTitleScreen();

      // load user settings
      GameContext.init(this);

      // show the logo
      SplashCanvas logo = new SplashCanvas(this, "logo.png", 1000, 0xffffff, null, titleScreen);
            
      // The splash is only shown if its image loaded. Otherwise the title screen appears at once.
      if (logo.isImageLoaded()) {
        
        // show the logo
         showDisplayable(logo);
            
        // logo will show the title when finished
        logo.start();
         
      } else {
         
         // little clean up
         logo.clear();
         logo = null; 
           
         // show the title screen now
         showTitleScreen();
        
      }
         
      // settings stays null until this point. The options screen and Exit both dereference it.
      settings = GameContext.getInstance();
      
   }
   
   // create the title screen if it doesn't exist
   public void ensureTitleScreen() {

      // cleanup previous screens
      clearScreens();
      
      // title is the game menu
      if (titleScreen == null) titleScreen = new TitleCanvas();
   }
    
   // titlecanvas is game menu
   public void showTitleScreen() {
        
      // create the title screen
      ensureTitleScreen();
      
      showDisplayable(titleScreen); 
        
   }
    
   // create the menu
   public void showMenu() {
        
        // release the title screen
        if (titleScreen != null) {
     
           // release resources, they must be recreated
           titleScreen.releaseImage();
           // Nulling titleScreen makes the next ensureTitleScreen build a fresh TitleCanvas, whose
           // image is loaded again.
           titleScreen = null;
         
           // cleanup
           System.gc();
         
        }
        
        // The order here is the case order in commandAction: index 0 is New Game and index 6 is
        // Exit. The separator at index 7 falls to default and does nothing.
        String items[] = {
                
           "New Game",
           "Level",
           "Options",
           "Scores",
           "Help",
           "About",
           "Exit",
           "--------"
            
        };
               
        // create the menu
        menu = new List("Menu", Choice.IMPLICIT, items, null);
        menu.setCommandListener(this);
        
        // show the menu
        showDisplayable(menu);
        
   }
   
   // figure out which levels we have completed
   public void loadProgress() {
           
      // load the data from the record store
      HighScores scores = new HighScores();
      maxLevel = scores.getStoredLevel();
      // byteValue keeps only the low 8 bits, so a stored 300 reads as level 44.
      level = Integer.valueOf(scores.readRecord(22)).byteValue();
      scores.close();
      scores = null;
         
   }
   
   // the game has ended: read back the level it reached
   public void finishGame() {

      loadProgress();

   }

   // user pressed ok or back
   public void commandAction(Command command, Displayable displayable) {
      
      // handle menu selections
      if (displayable == menu && menu != null) {
             
         // Implicit list picks arrive with List.SELECT_COMMAND. That matches neither backCommand
         // nor okCommand, so the checks after this switch ignore them.
         switch (menu.getSelectedIndex()) {
         
            case 0:             // new game
               
               // show the loading screen
               showScreen(SCREEN_LOADING);
               
               // release image resources
               if (titleScreen != null) {
                  
                  // release resources, they must be recreated
                  titleScreen.releaseImage();
                  titleScreen = null;
         
                  // cleanup
                  System.gc();
                  
               }
               
               // display the game after we have released the resources
               timerTask = null;
               timerTask = new TimerTask() {
                 
                 // instantiate the game and all image arrays
                 public void run() {
             
                    // level is read when the task runs, not when it is scheduled.
                    QixCanvas qix = new QixCanvas(level);
                    showDisplayable(qix);
                    
                    // clean the rest
                    form = null;
                    timer = null;
		    timerTask = null;
		    
                 } 
                 
               };
                        
               // free timer reference
               timer = null;
		
               // display loading a short time
               timer = new Timer();
               // Runs once after 1 ms on the timer thread. commandAction returns first, so the
               // loading form can appear before QixCanvas is built.
               timer.schedule(timerTask, 1);
               break;
                
            case 1:             // specify the level to start at
         
               // With no completed level, the gauge would have a maximum of 0, so only a notice is
               // shown.
               if (maxLevel == 0) {
                   
                  // if this is the first level, inform user about it
                  form = new Form(this.title);
                  form.append("\nYou must begin at the first level");
                  form.addCommand(backCommand);
                  form.setCommandListener(this);
                  showDisplayable(form);           
               } else {
         
                  // else, show levelselect screen
                  showScreen(SCREEN_LEVEL_SELECT);
               }
            
               break;
                
            case 2:           // game options, sound and vibration
         
               showScreen(SCREEN_OPTIONS);
               break;
                
            case 3:           // highscores
         
               showScreen(SCREEN_HIGH_SCORES);
               break;
                
            case 4:           // help
         
               form = new Form("Help");
               form.append("The aim of the game is to reveal the hidden pictures by filling a certain percentage of the play area.\n\nYou can move your sphere around the play area with the joystick to draw shapes.\n\nContact with a border enemy means death. Also the vector cube may not touch your trail or you die as wall.\n\nWhen you wait too long while drawing, a spark will close in on you and destroy you.\n\nFilling a certain percentage of the play area will advance you to the next level. Making larger shapes scores bonus points.\n\nDuring the game, press the left soft key to pause the game and the right soft key to quit.\n\nGood luck!\n\n");
               form.addCommand(backCommand);
               form.setCommandListener(this);
               showDisplayable(form);
               break;
                
            case 5:           // credits
         
               form = new Form("About");
               form.append("------------------\n         Coding:\n------------------\nCodeworks\nwww.codeworks.example\n\n------------------\nOriginal Version:\n------------------\nJan Jansen\n\n------------------\n        Graphics:\n------------------\nAlex Smith\n\n(c)2004, Acme Games\nwww.\nacmegames.example\n\n");
               form.addCommand(backCommand);
               form.setCommandListener(this);
               showDisplayable(form);
               break;
                
            // MIDP does not call destroyApp from notifyDestroyed, so it is called here first.
            case 6:
               
               // release the settings resources
               settings.release();
       
               // we're done, get out of here
               destroyApp(false);
               notifyDestroyed();
               break;

            default:          // the separator line
               break;
                
         }
                    
      }

      // user pressed back from one of the help screens
      if (command == backCommand ) {
            
         // get the menu or game
         showTitleScreen();
         
      } else if (command == this.okCommand) {
        
         // depending on screenstate
         if (screenState == SCREEN_OPTIONS) {
         
            // store the current settings
            HighScores scores = new HighScores();
            
            // sound
            if (soundChoice.getSelectedIndex() == 0) {
               // Index 0 is "On" in the options list.
               settings.soundOn = true;
            } else {
               settings.soundOn = false; 
            }
            
            // vibration
            if (vibrationChoice.getSelectedIndex() == 0) {
               settings.vibrationOn = true;
            } else {
               settings.vibrationOn = false; 
            }

            // save user settings and release resources
            scores.setFlag(23, settings.soundOn);
            // Records 23 and 24 hold sound and vibration. loadProgress reads the level from record
            // 22.
            scores.setFlag(24, settings.vibrationOn);
         
            scores.close();
            scores = null;
            
            // need to show the game
            showTitleScreen();
         
         } else if (screenState == SCREEN_HIGH_SCORE_ENTRY) {
            
            // user pressed ok, so store the name in the highscores
            HighScores scores = new HighScores();
            // The name is at most 5 characters, as set on nameField.
            scores.insert(this.nameField.getString(), this.score);

            // release the records stored
            scores.close();
            scores = null;

            // done with the old score
            this.score = 0;

            // show the highscore screen
            showScreen(SCREEN_HIGH_SCORES);

         } else if (screenState == SCREEN_WON || screenState == SCREEN_GAME_OVER) {

            // game won or game over, so check the score
            HighScores scores = new HighScores();
            
            // check for new highscore
            if (!scores.qualifies(this.score))
            {
               // no, so show highscores
               scores.close();
               // Closed before switching screens, since showScreen opens its own HighScores for
               // the list.
               scores = null;

               // show the highscore screen
               showScreen(SCREEN_HIGH_SCORES);
            } else {

               // yes, so release resources now
               scores.close();
               scores = null;

               // show the highscore entry screen
               showScreen(SCREEN_HIGH_SCORE_ENTRY);
            }

         } else if (screenState == SCREEN_LEVEL_SELECT) {
            
            // set level
            level = (byte) levelGauge.getValue();

            // get the menu
            showTitleScreen();
            
         } else {
          
            // for other cases, cleanup the screen
            this.clearScreens();
         }   
       }
        
   }
   
   // cleanup screens
   public void clearScreens()
   {
       // set the screenstate
       screenState = 99;
       
       // we need to clear up all resources taken up by the menu
       form = null;
       // Nulling menu also makes commandAction ignore late events from the old list, because
       // displayable no longer equals menu.
       menu = null;
       soundChoice = null;
       levelGauge = null;
       nameField = null;
       
       // whee, free up memory
       System.gc();
   }
  
   // show the specific screen
   public void showScreen(byte code) {
      
       // let's start from scratch
       clearScreens();
       
       // specific choice of screen
       switch (code) {
       
          case SCREEN_OPTIONS:
             
             // set the screenstate
             screenState = SCREEN_OPTIONS;
             
             // make the form
             form = new Form("Options");
             form.addCommand(this.okCommand);

             // populate the screen
             String items[] = {
                   
                "On",
                "Off"         
             
             };
             
             // create the choicegroups
             soundChoice = new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE, items, null);
             
             // An exclusive group starts with its first entry, "On", selected, so only "Off" has
             // to be set.
             if (settings.soundOn == false) {
                soundChoice.setSelectedIndex(1, true);
             }
             
             vibrationChoice = new ChoiceGroup("Vibration", ChoiceGroup.EXCLUSIVE, items, null);
             if (settings.vibrationOn == false) {
                vibrationChoice.setSelectedIndex(1, true);
             }

             items = null;
             
             // add the items to the form
             form.append(soundChoice);
             form.append(vibrationChoice);
             
             // commandlistener
             form.setCommandListener(this);
          
             break;
       
          case SCREEN_WON:
       
             // set the screenstate
             screenState = SCREEN_WON;
             
             // make the form
             form = new Form("You Won!");
             form.append("\nYou have conquered all 40 levels and revealed all Chix.\n\nLook out for more challenging and sexy games.\nSurf to www.\nacmegames.example\n\n");
             form.addCommand(this.okCommand);
             form.setCommandListener(this);
          
             break;
          
          case SCREEN_GAME_OVER:
        
             // set the screenstate
             screenState = SCREEN_GAME_OVER;
             
             // make the form
             form = new Form(this.title);
             form.append("\n  -= Game Over =-");
             form.addCommand(this.okCommand);
             form.setCommandListener(this);
          
             break;
       
          case SCREEN_HIGH_SCORE_ENTRY:
             
             // set the screenstate
             screenState = SCREEN_HIGH_SCORE_ENTRY;

             // make the form
             form = new Form(this.title);
             form.append("This is a high score!\n");
             // Holds up to 5 characters. Constraint 0 is TextField.ANY.
             nameField = new TextField("Enter your name:", "", 5 ,0);
             form.append(nameField);
             form.addCommand(this.okCommand);
             form.setCommandListener(this);

             break;

          case SCREEN_LEVEL_SELECT:
          
             // set the screenstate
             screenState = SCREEN_LEVEL_SELECT;
             
             // reload the levels
             loadProgress();
          
             // show the levels we have completed
             levelGauge = new Gauge("Choose the level:", true, 9, 0);
             // The maximum is set first, so setValue clamps only to maxLevel. For example, level 7
             // with maxLevel 4 shows 4.
             levelGauge.setMaxValue(maxLevel);
             levelGauge.setValue(level);
         
             // make the form
             form = new Form(this.title);
             form.append("\n");
             form.append(levelGauge);
             form.addCommand(this.okCommand);
             form.setCommandListener(this);
         
             break;
         
          // screenState stays at 99 here. This form only carries backCommand, which is handled
          // without checking the state.
          case SCREEN_HIGH_SCORES:
             
             // make the form
             form = new Form("High Scores");
             
             // load the records
             HighScores scores = new HighScores();
             
             String score;
             // Always lists ten entries. Ranks 1 to 9 get a leading space, so " 1. " and "10."
             // start their names close together.
             for (int i = 0; i < 10; i++) {

                // add the space and the "."
                score = String.valueOf(scores.getScore(i));
                if (i == 9) {
                   form.append("10.");
                } else {
                   form.append(" " + (i + 1) + ". ");
                }
                
                // append the name and score
                form.append(scores.getName(i) + "-" + score + "\n");
             }

             score = null;

             // release the records stored
             scores.close();
             scores = null;
             
             // commandlistener
             form.addCommand(this.backCommand);
             form.setCommandListener(this);
          
             break;
    
          // No command is added, because the timer task replaces this form with the game.
          case SCREEN_LOADING:

             // set screenstate to loading
             screenState = SCREEN_LOADING;
             
             // make the form
             form = new Form(this.title);
             form.append("\n    -= Loading =-");
             
             break;
              
       }
        
       // show the created form
       showDisplayable(form);
        
   }
   
   // show the specific canvas
   public void showDisplayable(Displayable screen) {
        
      Display.getDisplay(this).setCurrent(screen);
    
   }
   
   // get accessor for the level
   public static byte getLevel(Chix outer) {
      return outer.level;
   }

   // set accessor for the timer
   public static Timer setTimer(Chix outer, Timer timer) {
      outer.timer = timer;
      return timer;
   }
    
   // set accessor for the timertask
   public static TimerTask setTimerTask(Chix outer, TimerTask timertask) {
      outer.timerTask = timertask;
      return timertask;

   }
}
