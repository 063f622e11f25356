/*
 * Runs a memory game on a MIDP Canvas. A loop thread calls drawScene each frame, and drawScene
 * picks one per-frame method by sceneId; that method draws into the off-screen buffer and may
 * change sceneId, and paint then copies the buffer to the screen. Key callbacks only store a game
 * action in pendingKey and set keyHeld; the scene methods act on it during their next frame and
 * clear pendingKey. Play runs from the main menu to the level intro, the sequence game and the
 * level-cleared snow screen, then back to the intro for the next level until level 6 brings the
 * win screen. A wrong guess leads to game over and then the menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DS_Effects extends Canvas implements Runnable
{  

    /**
     * Used only by resume to make this canvas the current screen.
     */
    Display display;

    int screenWidth;
    int screenHeight;


    

    Font fontSmall, fontMedium, fontLarge;


    /**
     * Every scene draws into this image through bufferGraphics and paint only copies it, so the
     * screen changes once per frame.
     */
    Image buffer;

    Graphics bufferGraphics;

    static Random random = new Random();

    /**
     * Loop flag for run(); stop and pause set it so the thread leaves its loop after the current
     * frame, and resume clears it.
     */
    boolean stopped;
    
    Thread gameThread;
	
	int centerX;
	
	int centerY;
	
	

	
	/**
	 * Changed at run time: menus use /b0, drawLevelIntro loads /p1 to /p5 per level, and the win
	 * and game over screens reload /b0 before returning to the menu.
	 */
	Image backgroundImage;
	
	Image imageUp;
	Image imageLeft;
	Image imageRight;
	Image imageDown;
	
	
	/**
	 * 0, 1 or 2 from the difficulty menu; startLevel adds it to both the starting and the target
	 * sequence length.
	 */
	int difficulty;	

    final int digit0 = 0;  

    final int digit1 = 1;
    final int digit2 = 2;  


    final int digit3 = 3; 
    final int digit4 = 4; 
    final int digit5 = 5; 
    final int digit6 = 6; 
    final int digit7 = 7; 
    final int digit8 = 8; 
    final int digit9 = 9; 

	

	/**
	 * Screen rectangle of the centred background image, clamped to the screen; during play
	 * startLevel and drawLevelIntro clip drawing to it.
	 */
	int boardLeft;
	int boardRight;
	int boardTop;
	int boardBottom;
	
	
	int frameDelay;
	/**
	 * Blink counter shared by both menus, cycling 0 to 9; only the branch of the selected item
	 * advances it.
	 */
	int animTick;
	
	/**
	 * Current scene: 0 main menu, 1 level intro, 2 sequence game, 4 game over, 5 difficulty menu,
	 * 6 info, 7 win, 8 level cleared.
	 */
	int sceneId;
	/**
	 * Frame counter of the win and game over screens, reset to 0 whenever either of them exits.
	 */
	int sceneTimer;
	
	int introTimer;
	
	int menuSelection;
	
	int difficultySelection;
	
	/**
	 * 1 to 5 during play; the value 6 is set only after level 5 is cleared and leads to the win
	 * screen.
	 */
	int level = 1;
	
	/**
	 * Frames spent so far on the level-cleared screen.
	 */
	int levelTimer;
    
    
    /**
     * Count of low-index flakes allowed to reappear at the top; each drawSnow call raises it by
     * snowMaxSpeed, up to snowCount, and nothing resets it.
     */
    int snowRevealed;
    
    int snowMaxSpeed;
    
    int snowCount;
    
    int snowVelX[];

    int snowX[];

    int snowY[];

    int snowColor[];

    boolean snowVisible[];


    /**
     * Directions the player entered, using the same codes as sequence.
     */
    int playerInputs[];

    /**
     * Directions 0 left, 1 right, 2 up, 3 down; the 20 slots cover the longest round, 6+2+5+1 = 14
     * items at high difficulty on level 5.
     */
    int sequence[];

	/**
	 * Index into sequence: the item being shown in phase 0, or the item being guessed in phase 1.
	 */
	int step;

	/**
	 * Length of the last round; once sequenceLength goes past it, the level is cleared.
	 */
	int targetLength;

	/**
	 * True while phase 1 waits for a key; false during the frames a guess stays lit before it is
	 * judged.
	 */
	boolean awaitingInput;
	
	/**
	 * 0 plays the sequence back, 1 takes the player's input.
	 */
	int phase;
	
	int phaseTimer;
	
	int sequenceLength;

	/**
	 * Game action constant of the last key, or 0 after a scene consumed it; scenes act on it only
	 * while keyHeld is true.
	 */
	int pendingKey;
	
	boolean keyHeld;
	

	String labelPlay = "Gioca";
	String labelOptions ="Opzioni";
	String labelInfo = "Info";
	String textWin = "Hai Vinto";
	String textTimeUp ="Fine Tempo";
	String textLevel = "Livello ";
	String textGameOver = "Fine Partita";
	String textTitle = "Xmas Manga";
	String labelLow = "Bassa";
	String labelMedium = "Media";
	String labelHigh ="Alta";
	String titleDifficulty ="Difficoltà";
	String textCongrats = "Congratulazioni";
	String textCompleted = "Tu hai completato il gioco";
	String titleInfo = "Info";
	String infoLine1 = "Ricorda l'esatta sequenza";
	String infoLine2 = "con cui si scoprono le";
	String infoLine3 = "caselle e riproducila";
	String infoLine4 = "usando i tasti 2,4,6,8";
	
	/**
	 * Must run once the canvas has its size, since the buffer, the centre, the board rectangle and
	 * the snow arrays all derive from getWidth and getHeight.
	 */
	public DS_Effects(Display disp) 
	{ 
		display = disp;
		
	    screenWidth = getWidth();	
        screenHeight = getHeight();	

		
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
				
		centerX = screenWidth>>1;
		centerY = screenHeight>>1;
		
      
	    try{
		// Each image loads in its own try, so one failing resource leaves only that field null.
		backgroundImage = Image.createImage("/b0");
	    }
		catch(Exception e)
		{}
		
	    try{		

		imageUp = Image.createImage("/k2");
	    }
		catch(Exception e)

		{}

	    try{

		imageLeft = Image.createImage("/k4");
	    }	 
		 
		catch(Exception e)

		{}
		
	    try{

		imageRight = Image.createImage("/k6");
	    }
		catch(Exception e)

		{}	

	    try{

		imageDown = Image.createImage("/k8");
	    }
		catch(Exception e)

		{}	

       stopped = false;  

       fontSmall = Font.getFont(Font.FACE_SYSTEM, 
		Font.STYLE_BOLD, Font.SIZE_SMALL); 

       fontMedium = Font.getFont(Font.FACE_SYSTEM, 
		Font.STYLE_BOLD, Font.SIZE_MEDIUM); 

       fontLarge = Font.getFont(Font.FACE_SYSTEM, 
		Font.STYLE_BOLD, Font.SIZE_LARGE); 

       
       // Example: a 176x208 screen and a 128x160 image give boardLeft 24, boardRight 152, boardTop
       // 24 and boardBottom 184.
       boardLeft = centerX - (backgroundImage.getWidth() >>1);
	
	if(boardLeft<0)
		boardLeft = 0;
	
		boardRight = boardLeft + backgroundImage.getWidth();

	if(boardRight > screenWidth)
		boardRight = screenWidth;

		
		boardTop = centerY - (backgroundImage.getHeight() >>1);
	
	if(boardTop<0)
		boardTop = 0;

	
		boardBottom=centerY + (backgroundImage.getHeight() >>1);
		
		if(boardBottom > screenHeight)
		boardBottom = screenHeight;
		
		
		
		frameDelay = 20;
		animTick = 0;
		sceneTimer = 0;
		sceneId = 0;
		introTimer = 0;
		menuSelection = 1;
		// Row 2 matches the default difficulty of 1 set below.
		difficultySelection = 2;
		
		stopped = false;
		
	   // initSnow reads screenWidth and screenHeight, so it has to come after they are set.
	   initSnow();	
		
	difficulty=1;
	
	level=1;
	
	sequence = new int[20];
	
	playerInputs = new int[20];
	
	levelTimer = 0;
		
	
	
    }

   
    void stop()
    { 
		stopped = true;
    }

    /**
     * Draws one frame of the three-item menu and handles at most one pending key. The box is as
     * wide as the longest label plus two characters, its rows are the small font height plus 2
     * apart, and the whole block sits 33 pixels below centre.
     */
    void drawMainMenu()
	{
	
	    // Resets to the full screen because startLevel and drawLevelIntro leave the clip narrowed
	    // to the board.
	    bufferGraphics.setClip(0,0,  screenWidth, screenHeight);	
	   
	    final int width = fontSmall.stringWidth("xx"+labelOptions);
		final int height = (fontSmall.getHeight()+2) * 3;
		final int x = centerX - (width>>1);
		final int y = centerY - (height>>1)+33;
		
		bufferGraphics.drawImage(backgroundImage, 0, 0,Graphics.LEFT| Graphics.TOP);
		
		bufferGraphics.setFont(fontSmall);
		
		bufferGraphics.setColor(0x000000);
		
		bufferGraphics.drawRect(x,y,width,height-3);
		
		bufferGraphics.setColor(0x0060);		

		bufferGraphics.fillRect(x+1,y+1,width-1,height-4);
		
		bufferGraphics.setColor(0xFFFFFF);
		
		if(menuSelection==1)
		{
		   // Only the selected row advances animTick, so with the modulo below the selected label
		   // is drawn on 4 of every 10 frames (tick values 6 to 9) and blinks.
		   if(animTick++ > 5)
			{
		    bufferGraphics.drawString(labelPlay,
			centerX, y+2, Graphics.TOP | Graphics.HCENTER);
			}

		}
		else
		{
		  bufferGraphics.drawString(labelPlay,
		centerX, y+2, Graphics.TOP | Graphics.HCENTER);
		}
		
		if(menuSelection==2)
		{
		   if(animTick++ > 5)
			{			
		bufferGraphics.drawString(labelOptions,
		centerX, y+fontSmall.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
			}

		}
		else
		{

		bufferGraphics.drawString(labelOptions,
		centerX, y+fontSmall.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
	    }
		if(menuSelection==3)
		{
		   if(animTick++ > 5)
			{

		bufferGraphics.drawString(labelInfo,
		centerX, y+(fontSmall.getHeight()+2)*2, Graphics.TOP | Graphics.HCENTER);

			}

		}
		else
		{

		bufferGraphics.drawString(labelInfo,
		centerX, y+(fontSmall.getHeight()+2)*2, Graphics.TOP | Graphics.HCENTER);
	    }
		animTick %= 10;
		
	   // keyHeld gates input, and clearing pendingKey makes one press act only once even while the
	   // key stays down. A move above the first row or below the last is ignored and leaves
	   // pendingKey as it is.
	   if(keyHeld)
	   {
	   if(pendingKey==UP && menuSelection>1)
	   {
			pendingKey = 0;
			
			menuSelection--;
			
	   }
	   else
	   if(pendingKey==DOWN && menuSelection<3)
	   {
			pendingKey = 0;
			
			menuSelection++;
			
	   }
	   else
	   if(pendingKey==FIRE && menuSelection==1)
	   {
			pendingKey = 0;		   
			// Play always restarts at level 1; the intro scene then calls startLevel.
			level=1;
			sceneId = 1;
		   
	   }
	   else
	   if(pendingKey==FIRE && menuSelection==2)
	   {
			pendingKey = 0;
			
			sceneId = 5;
	   
	   }
	   else
	   if(pendingKey==FIRE && menuSelection==3)
	   {
			pendingKey = 0;
			
			sceneId = 6;
	   
	   }
		   
	   }
		
	}

	/**
	 * Draws a one-pixel outline: the text goes down in outlineColor at the eight neighbouring
	 * offsets, then in fillColor at the exact position. It leaves that font and the fill colour
	 * set on bufferGraphics.
	 */
	void drawOutlinedText(String text, 
	Font font, 
	int outlineColor, 
	int fillColor, 
	int x,
	int y,
	int anchor)
	{
		bufferGraphics.setFont(font);
		bufferGraphics.setColor(outlineColor);
		
		bufferGraphics.drawString(text,x-1, y-1, anchor);
		bufferGraphics.drawString(text,x-1,y, anchor);
		bufferGraphics.drawString(text,x-1, y+1, anchor);
		bufferGraphics.drawString(text,x,y-1, anchor);
		bufferGraphics.drawString(text,x,y+1, anchor);
		bufferGraphics.drawString(text,x+1,y-1, anchor);
		bufferGraphics.drawString(text,x+1,y, anchor);	
		bufferGraphics.drawString(text,x+1,y+1, anchor);	

		bufferGraphics.setColor(fillColor);
		
		bufferGraphics.drawString(text,x, y, anchor);
		
	}
	
	

	/**
	 * Uses the main menu's layout and blink logic, but centred without the offset and with a title
	 * above the box. FIRE stores 0, 1 or 2 in difficulty for the first, second or third row and
	 * returns to the main menu.
	 */
	void drawDifficultyMenu()
	{
	    bufferGraphics.setClip(0,0,  screenWidth, screenHeight);	
	   
	    final int width = fontSmall.stringWidth("xx"+labelMedium);
		final int height = (fontSmall.getHeight()+2) * 3;
		final int x = centerX - (width>>1);
		final int y = centerY - (height>>1);
		
		bufferGraphics.drawImage(backgroundImage, 0, 0,Graphics.LEFT| Graphics.TOP);
		
	    drawOutlinedText(titleDifficulty, fontSmall, 0x000000, 0xFFCF00, 
		centerX, y-fontSmall.getHeight()-8, Graphics.TOP | Graphics.HCENTER);
		
		bufferGraphics.setColor(0x000000);
		
		bufferGraphics.drawRect(x,y,width,height);
		
		bufferGraphics.setColor(0x0060);		

		bufferGraphics.fillRect(x+1,y+1,width-1,height-1);
		
		bufferGraphics.setColor(0xFFFFFF);
		
		if(difficultySelection==1)
		{
		   if(animTick++ > 5)
			{
		    bufferGraphics.drawString(labelLow,
			centerX, y+2, Graphics.TOP | Graphics.HCENTER);
			}

		}
		else
		{
		  bufferGraphics.drawString(labelLow,
		centerX, y+2, Graphics.TOP | Graphics.HCENTER);
		}
		
		if(difficultySelection==2)
		{
		   if(animTick++ > 5)
			{			
		bufferGraphics.drawString(labelMedium,
		centerX, y+fontSmall.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
			}

		}
		else
		{

		bufferGraphics.drawString(labelMedium,
		centerX, y+fontSmall.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
	    }
		if(difficultySelection==3)
		{
		   if(animTick++ > 5)
			{

		bufferGraphics.drawString(labelHigh,
		centerX, y+(fontSmall.getHeight()+2)*2, Graphics.TOP | Graphics.HCENTER);

			}

		}
		else
		{

		bufferGraphics.drawString(labelHigh,
		centerX, y+(fontSmall.getHeight()+2)*2, Graphics.TOP | Graphics.HCENTER);
	    }
		animTick %= 10;
		
	   if(keyHeld)
	   {
	   if(pendingKey==UP && difficultySelection>1)
	   {
			pendingKey = 0;
			
			difficultySelection--;
			
	   }
	   else
	   if(pendingKey==DOWN && difficultySelection<3)
	   {
			pendingKey = 0;
			
			difficultySelection++;
			
	   }
	   else
	   if(pendingKey==FIRE && difficultySelection==1)
	   {
			difficulty=0;
			pendingKey = 0;
			
			sceneId=0;
			
	   }
	   else
	   if(pendingKey==FIRE && difficultySelection==2)
	   {
			difficulty=1;
			pendingKey = 0;
			
			sceneId=0;
	   
	   }
	   else
	   if(pendingKey==FIRE && difficultySelection==3)
	   {
			difficulty=2;
			pendingKey = 0;
			
			sceneId=0;
	   
	   }
		   
	   }
		
	}	

	

	/**
	 * Shows the level number on red for 31 frames; because of the post-increment the check passes
	 * on the frame where introTimer was 30. Then startLevel prepares the round, the clip is
	 * narrowed to the board and the level's background is loaded; any level above 5 keeps the
	 * previous image.
	 */
	void drawLevelIntro()
	{
		bufferGraphics.setColor(0xFF0000);
		bufferGraphics.fillRect(0,0,screenWidth,screenHeight);
		drawOutlinedText(textLevel+level, fontLarge, 0x000000, 0xFFFFFF, centerX, 
		centerY - (fontLarge.getHeight()>>1), Graphics.TOP | Graphics.HCENTER);
		
	
		if(introTimer++ == 30)
		{
		  startLevel();
		  
          introTimer = 0;
	      bufferGraphics.setClip(boardLeft,boardTop,  boardRight-boardLeft, boardBottom-boardTop);	
          bufferGraphics.setFont(fontSmall);
		  sceneId=2;
		  if(level==1)
		  {
			 try{
			 backgroundImage = Image.createImage("/p1");
			 }
			 catch(Exception e){}
			 
		  }
		  else
		  if(level==2)
		  {
			 try{
			 backgroundImage = Image.createImage("/p2");
			 }
			 catch(Exception e){}
			 
		  }  
		  else
		  if(level==3)
		  {
			 try{
			 backgroundImage = Image.createImage("/p3");
			 }
			 catch(Exception e){}
			 
		  }  
		  else
		  if(level==4)
		  {
			 try{
			 backgroundImage = Image.createImage("/p4");
			 }
			 catch(Exception e){}
			 
		  }  
		  else
		  if(level==5)
		  {
			 try{
			 backgroundImage = Image.createImage("/p5");
			 }
			 catch(Exception e){}			 
		  }				
        }
		
	}
	
	void pause()
    { 
		stopped = true;
    }

    /**
     * Runs the frame method of the current sceneId; an id with no branch here draws nothing and
     * leaves the buffer as it is.
     */
    void drawScene()
	{
	  if(sceneId==0)
	  {
		  drawMainMenu();
	  }
	  else
	  if(sceneId==5)
	  {
	      drawDifficultyMenu();
	  }
	  else
	  if(sceneId==6)
	  {
	      drawInfo();
	  }  
	  else
	  if(sceneId==1)
	  {
	      drawLevelIntro();
	  }
	  else
	  if(sceneId==2)
	  {
		  drawSequenceGame();
	  }
	  else
	  if(sceneId==8)
	  {
			bufferGraphics.drawImage(backgroundImage,0,0, Graphics.LEFT | Graphics.TOP);
            drawSnow();
			
		// After 301 frames, at least 6 seconds with the 20 ms delay, the next level starts;
		// reaching level 6 means all five levels were cleared.
		if(levelTimer++ == 300)
		{
		   levelTimer = 0;
		   level++;
		   if(level==6)
		   {
			   pendingKey = 0;
			   sceneId = 7;
		   }
		   else
		   {
		      sceneId = 1;
		   }
		}		  
	  }
	  else
	  if(sceneId==4)
	  {
	      drawGameOver();		  
	  }
	  else
	  if(sceneId==7)
	  {
	      drawWin();		  
	  }
	  
	}
	/**
	 * Moves and draws every flake once per call: even indices as single pixels and odd ones as 2x2
	 * squares, in two otherwise matching loops.
	 */
	void drawSnow()
	{
		snowRevealed += snowMaxSpeed;

if(snowRevealed>snowCount)
snowRevealed = snowCount;		

   for (int i = 0; i < snowCount; i+=2) {

               // nextInt() % 4 lies in -3..3, so the horizontal speed takes a random walk and is
               // then clamped to plus or minus snowMaxSpeed.
               snowVelX[i] += random.nextInt() % 4;

               if (snowVelX[i] > snowMaxSpeed) {
                   snowVelX[i] = snowMaxSpeed;
               } else if (snowVelX[i] < -snowMaxSpeed) {
                   snowVelX[i] = -snowMaxSpeed;
               }

               if (snowX != null) {
                   snowX[i] += snowVelX[i];
               }

               // Adding screenWidth before the modulo keeps x non-negative, since the speed never
               // goes below -2; x 0 with speed -2 wraps to screenWidth-2.
               snowX[i] = (snowX[i] + screenWidth)
                       % screenWidth;

               // With snowMaxSpeed 2, each flake falls 1 or 2 pixels per frame.
               snowY[i] += 1 + Math.abs(random.nextInt() % snowMaxSpeed);

               if (snowY[i] >= screenHeight) 
			   {
				   // A flake that leaves the bottom reappears at the top only if its index is
				   // below snowRevealed; otherwise it stays hidden until a later pass.
				   if(i<snowRevealed)
				   {
					   snowVisible[i] = true;
				   }
				   else
				   {
					  snowVisible[i] = false; 
				   }
                   snowY[i] = 0;                   
                   snowVelX[i] *= -1;
			   }
			   if(snowVisible[i])
           {
               bufferGraphics.setColor(snowColor[i]);
               bufferGraphics.drawLine(snowX[i], snowY[i], snowX[i],snowY[i]);
           }
       } 		
       for (int i = 1; i < snowCount; i+=2) {

               snowVelX[i] += random.nextInt() % 4;

               if (snowVelX[i] > snowMaxSpeed) {
                   snowVelX[i] = snowMaxSpeed;
               } else if (snowVelX[i] < -snowMaxSpeed) {
                   snowVelX[i] = -snowMaxSpeed;
               }

               if (snowX != null) {
                   snowX[i] += snowVelX[i];
               }

               snowX[i] = (snowX[i] + screenWidth)
                       % screenWidth;

               snowY[i] += 1 + Math.abs(random.nextInt() % snowMaxSpeed);

               if (snowY[i] >= screenHeight) 
			   {
				   if(i<snowRevealed)
				   {
					   snowVisible[i] = true;
				   }
				   else
				   {
					  snowVisible[i] = false; 
				   }
                   snowY[i] = 0;                   
                   snowVelX[i] *= -1;
			   }
			   if(snowVisible[i])
           {
               bufferGraphics.setColor(snowColor[i]);
               bufferGraphics.fillRect(snowX[i], snowY[i],2,2);
           }
       } 
	}
	
	/**
	 * Shows the congratulation texts for 301 frames, then reloads the menu background and returns
	 * to the main menu; no key ends this screen early.
	 */
	void drawWin()
	{
		bufferGraphics.setColor(0x007FFF);
		bufferGraphics.fillRect(0,0,screenWidth,screenHeight);
		drawOutlinedText(textCongrats, fontLarge, 0x000000, 0xFFFF00, centerX, 
		centerY - (fontLarge.getHeight()>>1), Graphics.TOP | Graphics.HCENTER);
		
		drawOutlinedText(textCompleted, fontSmall, 0x000000, 0xFFFFFF, 
		centerX, centerY + (fontLarge.getHeight()>>1), Graphics.TOP |
		Graphics.HCENTER);

		if(sceneTimer++==300)
		{
			sceneTimer = 0;
			pendingKey = 0;
			try{
			 backgroundImage = Image.createImage("/b0");
			 }
			 catch(Exception e){}
			sceneId = 0;
		}  
	}

    /**
     * Makes this canvas current and runs the loop thread; a new Thread is created when the old one
     * has finished, because a Java thread can be started only once.
     */
    void resume()
    {     

       try
	   {

		 display.setCurrent(this);
		 stopped = false;

		 if(gameThread==null || !gameThread.isAlive())
		 {
		  gameThread = new Thread(this);
		 }

       // The alive check keeps start from being called a second time on a thread that is still
       // running.
       if(!gameThread.isAlive())
		{
         gameThread.start();
		}		
    }
      catch (Exception e) {}

    }
	
	
	/**
	 * Each frame it draws four 40-pixel tile frames, each 10 pixels outside the centre square (up,
	 * down, left, right). It fills them magenta while the sequence plays and blue while input is
	 * awaited, lights the tile of the current item, then draws the snow on top.
	 */
	void drawSequenceGame()
	{
		bufferGraphics.drawImage(backgroundImage,0,0, Graphics.LEFT | Graphics.TOP);
		int tileSize = 40;
		final int halfTileSize = (tileSize>>1);
		bufferGraphics.setColor(0x000000);
		// With centre (88,104) the up tile spans x 68 to 108 and y 34 to 74.
		bufferGraphics.drawRect(centerX-halfTileSize, 
		centerY-halfTileSize-tileSize-10, tileSize, tileSize);
		bufferGraphics.drawRect(centerX-halfTileSize, centerY+halfTileSize+10,
		 tileSize, tileSize);
		 bufferGraphics.drawRect(centerX-halfTileSize-tileSize-10, 
		 centerY-halfTileSize, tileSize, tileSize);
		 bufferGraphics.drawRect(centerX+halfTileSize+10, 
		 centerY-halfTileSize, tileSize, tileSize);
		 
		 // With 39 in the same formulas, the left and up fills move one pixel inward, like the
		 // explicit +1 on the others, so the black frames stay visible.
		 tileSize = 39;
		 
		 if(phase==0)
		 {
		 bufferGraphics.setColor(0xFF00FF);
		 }
		 else
		 {
		 bufferGraphics.setColor(0x0000FF);
		 }
		 bufferGraphics.fillRect(centerX-halfTileSize +1, 
		centerY-halfTileSize-tileSize-10, tileSize, tileSize);
		bufferGraphics.fillRect(centerX-halfTileSize +1, centerY+halfTileSize+1+10,
		 tileSize, tileSize);
		 bufferGraphics.fillRect(centerX-halfTileSize-tileSize-10, 
		 centerY-halfTileSize+1, tileSize, tileSize);
		 bufferGraphics.fillRect(centerX+halfTileSize+1+10, 
		 centerY-halfTileSize+1, tileSize, tileSize);
		 
		if(phase==0)
		{	
		// Each item gets a 31-frame slot: the tile is dark while phaseTimer is 0 to 10 and lit
		// from 11 to 30, so repeated directions still show as separate flashes. After the last
		// item, this same frame switches to input with step reset to 0.
		if (phaseTimer++ == 30) 
		{
			phaseTimer = 0;
			step++;
			if(step == sequenceLength)
			{
				step = 0;
				awaitingInput = true;
				phase = 1;
			}
		}
		
		
		if(phaseTimer>10)
		{
			
		if(sequence[step]==0)
		{			
		bufferGraphics.drawImage(imageLeft,centerX-halfTileSize-tileSize-10, 
		centerY-halfTileSize, Graphics.LEFT | Graphics.TOP);
		}
		else
		if(sequence[step]==1)
		{
		bufferGraphics.drawImage(imageRight,centerX+halfTileSize+10, 
		centerY-halfTileSize, Graphics.LEFT | Graphics.TOP);
		}
		else
		if(sequence[step]==2)
		{
		bufferGraphics.drawImage(imageUp,centerX-halfTileSize, 
		centerY-halfTileSize-tileSize-10, Graphics.LEFT | Graphics.TOP);
		}
		else
		if(sequence[step]==3)
		{
		bufferGraphics.drawImage(imageDown,centerX-halfTileSize, 
		centerY+halfTileSize+10, Graphics.LEFT | Graphics.TOP);
		}		
		}
		}
		else
		{
			
			// One key is taken per guess: awaitingInput goes false at once, and later keys are not
			// read until the guess has been judged.
			if(keyHeld && awaitingInput)
			{
			   if(pendingKey==LEFT)
			   {
				   pendingKey=0;
				   awaitingInput = false;
				   playerInputs[step] = 0;
			   }
			   else
			   if(pendingKey==RIGHT)
			   {
				   pendingKey=0;
				   awaitingInput = false;
				   playerInputs[step] = 1;
			   }
			   else
			   if(pendingKey==UP)
			   {
				   pendingKey=0;
				   awaitingInput = false;
				   playerInputs[step] = 2;
			   }
			   else
			   if(pendingKey==DOWN)
			   {
				   pendingKey=0;
				   awaitingInput = false;
				   playerInputs[step] = 3;
			   }
			}
			if(!awaitingInput)
		   {	
		    if(playerInputs[step]==0)
		    {				
		     bufferGraphics.drawImage(imageLeft,centerX-halfTileSize-tileSize-10, 
		     centerY-halfTileSize, Graphics.LEFT | Graphics.TOP);
		    }
		    else
		    if(playerInputs[step]==1)
		    {
		    bufferGraphics.drawImage(imageRight,centerX+halfTileSize+10, 
		    centerY-halfTileSize, Graphics.LEFT | Graphics.TOP);
		    }
		    else
		    if(playerInputs[step]==2)
		    {
		    bufferGraphics.drawImage(imageUp,centerX-halfTileSize, 
		    centerY-halfTileSize-tileSize-10, Graphics.LEFT | Graphics.TOP);
		    }
		    else
		    if(playerInputs[step]==3)
		    {
		    bufferGraphics.drawImage(imageDown,centerX-halfTileSize, 
		    centerY+halfTileSize+10, Graphics.LEFT | Graphics.TOP);
		    }	
			}
			if(!awaitingInput)
			{
			// After a guess the chosen tile stays lit for 21 frames, then it is judged. A mismatch
			// switches to game over and step stays, so the round cannot complete.
			if(phaseTimer++ == 20) 
		   {				
				awaitingInput = true;
			    phaseTimer = 0;
				
				if(playerInputs[step] != sequence[step])
				{
				   sceneId = 4;					
				}
				else
				step++;
		   }
		   }
		   
		   // A fully correct round makes the next one one item longer and draws a whole new random
		   // sequence rather than extending the old one. Example: difficulty 1 on level 1 plays
		   // rounds of 4, 5, 6, 7 and 8 items; the length then reaches 9, which is targetLength +
		   // 1, and the level is cleared.
		   if(step==sequenceLength)
		   {
				sequenceLength++;
				step = 0;
				phase=0;
				
				for(int i=0;i<sequenceLength;i++)
			   {
			    // Math.abs of nextInt() % 4 gives 0 to 3.
			    sequence[i] = 
				Math.abs(random.nextInt() % 4);
			   } 
				
		   }		   
		   
		   if(sequenceLength==targetLength+1)
		   {
		      sceneId = 8;
	       }
		
	    }	
		drawSnow();

	}

	

    /**
     * Draws the text over the last game frame without clearing it. FIRE or 301 frames lead back to
     * the main menu with its background reloaded; pressing FIRE skips the counter, which is reset
     * in either case.
     */
    void drawGameOver()
	{
		drawOutlinedText(textGameOver, fontLarge, 0x000000, 0xFFFFFF, centerX, 
		centerY - (fontLarge.getHeight()>>1), Graphics.TOP | Graphics.HCENTER);
		
		if((keyHeld && pendingKey==FIRE) || sceneTimer++ == 300)
	    {
		    sceneTimer=0;
		    pendingKey=0;		   
			try{
			 backgroundImage =  Image.createImage("/b0");
			 }
			 catch(Exception e){}
			sceneId = 0;			
		}

		
	}
	
	
	/**
	 * Static help screen whose box is sized by the first info line; FIRE returns to the main menu.
	 * The clip is reset because play leaves it narrowed to the board.
	 */
	void drawInfo()
	   {
	       bufferGraphics.setClip(0,0,  screenWidth, screenHeight);	
			   
		   final int width = fontSmall.stringWidth("xx"+infoLine1);
		   final int height = (fontSmall.getHeight()+2) * 4;
		   final int x = centerX - (width>>1);
		   final int y = centerY - (height>>1);
		   
		   bufferGraphics.drawImage(backgroundImage, 0, 0,Graphics.LEFT| Graphics.TOP);
		   
		   bufferGraphics.setFont(fontSmall);
		   
		   drawOutlinedText(titleInfo, fontSmall, 0x000000, 0xFFCF00, 
		   centerX, y-fontSmall.getHeight()-8, Graphics.TOP | Graphics.HCENTER);
		    
		   bufferGraphics.setColor(0x000000);
		   
		   bufferGraphics.drawRect(x,y,width,height);
		   
		   bufferGraphics.setColor(0x0060);		

		   bufferGraphics.fillRect(x+1,y+1,width-1,height-1);
		   
		   bufferGraphics.setColor(0xFFFFFF);
		   
		   bufferGraphics.drawString(infoLine1,
		   centerX, y+2, Graphics.TOP | Graphics.HCENTER);
		   
		   bufferGraphics.drawString(infoLine2,
		   centerX, y+fontSmall.getHeight()+2, Graphics.TOP | Graphics.HCENTER);
						
		   bufferGraphics.drawString(infoLine3,
		   centerX, y+(fontSmall.getHeight()+2)*2, Graphics.TOP | Graphics.HCENTER);

		   bufferGraphics.drawString(infoLine4,
		   centerX, y+(fontSmall.getHeight()+2)*3, Graphics.TOP | Graphics.HCENTER);
		   
		   
		   
		   drawOutlinedText("© www.gamestudio.example", fontSmall, 0x000000, 0xFFFF00, 
		   centerX, y+(fontSmall.getHeight()+2)*4+3, Graphics.TOP | Graphics.HCENTER);
		   
		   if(keyHeld && pendingKey==FIRE)
		   {
		      pendingKey=0;
		      sceneId = 0;

		   }		   

		}

    /**
     * Allocates one flake per two screen columns, for example 88 on a 176-pixel screen, each with
     * a random start position and speed and visible at first.
     */
    void initSnow()
    {
		
        snowRevealed = 0;
        snowCount = screenWidth>>1;
        snowMaxSpeed = 2;

        snowX = new int[snowCount];
        snowVelX = new int[snowCount];

        snowY = new int[snowCount];

        snowColor = new int[snowCount];

        snowVisible = new boolean[snowCount];

        for (int i = 0; i < snowCount; i++) {

            // |n % 5| - 2 yields a starting speed from -2 to 2.
            snowVelX[i] = Math.abs(random.nextInt()
                    % ((snowMaxSpeed * 2) + 1)) - snowMaxSpeed;

            snowX[i] = Math.abs(random.nextInt()
                    % screenWidth);

            snowY[i] = Math.abs(random.nextInt()
                    % screenHeight);

            // The same value, 0xAE to 0xFD, goes into red, green and blue, giving light grey to
            // near white; an offset of 0x10 gives 0xBEBEBE.
            snowColor[i] = 0xFF000000
                    | (0xAE + (Math.abs(random.nextInt() % 0x50))) * 0x010101;

            snowVisible[i] = true;
        }
        }
		
		/**
		 * Clears the buffer, clips to the board and sets both round lengths from difficulty and
		 * level, then fills the first sequence and enters the show phase. Example: level 3 on high
		 * difficulty (2) starts at 7 items with a target of 11.
		 */
		void startLevel()
		{
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0,0,screenWidth,screenHeight);
			bufferGraphics.setClip(boardLeft,boardTop,  boardRight-boardLeft, boardBottom-boardTop);
			
			targetLength = 6 + difficulty + level;
			sequenceLength = 2 + difficulty + level;
			
			
			
			step = 0;
			
			
				
			for(int i=0;i<sequenceLength;i++)
			{
			sequence[i] = 
			Math.abs(random.nextInt() % 4);
			}
			
			
			phaseTimer = 0;
			phase = 0;
		}	
		
   /**
    * Stores the game action in pendingKey; the number keys 2, 4, 6, 8 and 5 give UP, LEFT, RIGHT,
    * DOWN and FIRE. Menus step up on UP and down on DOWN and confirm on FIRE.
    */
   public void keyPressed(int keyCode)
   {
	   switch (getGameAction(keyCode)) 
	   {
		   
		   case LEFT:
				pendingKey = LEFT;
				keyHeld=true;
				break;
		   case RIGHT:
				pendingKey = RIGHT;
				keyHeld=true;
				break;
		   case DOWN:
				pendingKey = DOWN;
				keyHeld=true;
				break;
		   case FIRE:
				pendingKey = FIRE;
				keyHeld=true;
				break;			
		   case UP:
				pendingKey = UP;
				keyHeld=true;
				break;
	   }
	   
	   // These checks run after the game-action switch, so keypad 2, 4, 6, 8 and 5 set their
	   // actions even on a device that maps them to no game action.
	   if (keyCode == KEY_NUM4) 
	   {	
		   pendingKey = LEFT;
		   keyHeld=true;
		}		
        else if (keyCode == KEY_NUM6) 
	   {
			pendingKey = RIGHT;
			keyHeld=true;
	   }
	   else if (keyCode == KEY_NUM2) 
	   {	
            pendingKey = UP;
			keyHeld=true;		
	   }
	   else if (keyCode == KEY_NUM8) 
	   {	
            pendingKey = DOWN;
			keyHeld=true;		
	   }
	   else if (keyCode == KEY_NUM5) 
	   {					
	        pendingKey = FIRE;
			keyHeld=true;

       }
    }
    
    /**
     * Clears keyHeld when a direction key or keypad 2, 4, 6 or 8 is released.
     */
    public void keyReleased(int keyCode)
    {
	   switch (getGameAction(keyCode)) 
	   {		   
		   case LEFT:
				keyHeld=false;
				break;
		   case RIGHT:
				keyHeld=false;
				break;
		   case DOWN:
				keyHeld=false;
				break;	
		   case UP:
				keyHeld=false;
				break;		
	    }
		
		if (keyCode == KEY_NUM4) 
		   {

			keyHeld=false;
		   }
		   else if (keyCode == KEY_NUM6) 
		   {
				keyHeld=false;

		   }
		   else if (keyCode == KEY_NUM2) 
		   {
				keyHeld=false;

		   }
		   else if (keyCode == KEY_NUM8) 
		   {

				keyHeld=false;
		   }
    }	
    
	
    
	/**
	 * Repeat events update pendingKey but clear keyHeld; since every scene acts only while keyHeld
	 * is true, a held key acts no further until it is pressed again.
	 */
	public void keyRepeated(int keyCode)
    {
	   switch (getGameAction(keyCode)) 
	   {
		   
		   case LEFT:
				pendingKey = LEFT;
				keyHeld=false;
				break;
		   case RIGHT:
				pendingKey = RIGHT;
				keyHeld=false;
				break;
		   case DOWN:
				pendingKey = DOWN;
				keyHeld=false;
				break;				
		   case UP:
				pendingKey = UP;
				keyHeld=false;
				break;
	   }

	if (keyCode == KEY_NUM4) 
	{				
		pendingKey = LEFT;
		keyHeld=false;
	}		
	else
	if (keyCode == KEY_NUM6) 
	{
		pendingKey = RIGHT;
		keyHeld=false;
	}
	else
	if (keyCode == KEY_NUM2) 
	{				
		pendingKey = UP;
		keyHeld=false;		
	}
	else
	if (keyCode == KEY_NUM8) 
	{				
		pendingKey = DOWN;
		keyHeld=false;		
	}			
   }

    
    



    /**
     * Copies the finished buffer to the screen; scene drawing happens only in the loop thread.
     */
    protected void paint(Graphics g) 
    { 
        if (buffer != null) 
        { 
            g.drawImage(buffer,0,0, Graphics.LEFT | Graphics.TOP);
        }
    }

    
   /**
    * One frame per pass: an optional garbage collection, drawing, repaint, then a sleep of
    * frameDelay milliseconds.
    */
   public void run()
    {    
        
        while(!stopped)
		
        {   
			Runtime runtime = Runtime.getRuntime();
			// Forces a collection when fewer than 5000 bytes are free.
			if(runtime.freeMemory()<5000)
            runtime.gc();

			drawScene();

            repaint();

            // serviceRepaints waits for paint to finish, so the next drawScene does not redraw the
            // buffer while it is being copied.
            serviceRepaints();

			
            try
            {

            Thread.sleep(frameDelay); 		
            } 
            catch (InterruptedException ie){}             
        }
    }
}
