package com.bradarel.games.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Draw puzzle information
 * Puzzle Board.
 */
public class PuzzleView extends SurfaceView implements SurfaceHolder.Callback{

	/** Parent Activity */
	protected Puzzle parent = null;
	/** The holder to keep the view */
	protected SurfaceHolder holder = null;
	/** chosen position */
	protected Position choosePos = null;
	/** piece move when showmode is in puzzlemap*/
	protected float xMove = 0;
	/** piece move when showmode is in puzzlemap*/
	protected float yMove = 0;
	/** piece choose x when showmode is in puzzlemap*/
	protected float sawX = 0;
	/** piece choose y when showmode is in puzzlemap*/
	protected float sawY = 0;

	/** Bind to the parent activity */
	public PuzzleView(Context context, AttributeSet attrs) {
		// The context must be a Puzzle activity, or the cast throws.
		super(context, attrs);
		parent = (Puzzle)context;
		init();
	}

	/** init some necessary parameters, like the holder */
	private void init(){
		holder = getHolder();
		holder.addCallback(this);
	}

	/** Routine to measure the size of the global view, Need to do, if necessary */
	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		// The size is taken from the activity and the measure specs are ignored.
		int nViewWidth = (int)parent.Width;
		int nViewHeight = (int)parent.Height;
		setMeasuredDimension(nViewWidth, nViewHeight);
	}

	/** Respond the change on Surface */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/** When first create the surface view, draw it */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Draws once the surface exists; refresh calls made before that have nothing to draw on.
		refresh();
	}

	/** Destroy the surfaceView */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** Respond the stylus pressure on screen */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandle = false;
		switch (parent.showMode) {
		case Puzzle.MODE_LIST:
			bHandle = levelTouch(event);
			break;
		case Puzzle.MODE_PUZZLE:
			bHandle = puzzleTouch(event);
			break;
		default:
			break;
		}
		return bHandle;
	}

	/** action in level page */
	private boolean levelTouch(MotionEvent event) {
		boolean bHandle = false;
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// The start button spans the full button height from 2/3 of the game height and is
				// centred horizontally; a tap in this band never goes on to the arrow check.
				if(event.getY() >= parent.Height * 2 / 3 && event.getY() <= parent.Height * 2 / 3 + parent.button.getHeight()) {
					if(event.getX() >= parent.Width / 2 - parent.button.getWidth() / 2.0f && event.getX() <= parent.Width / 2 + parent.button.getWidth() / 2.0f) {
						parent.newGame();
						bHandle = true;
					}
					break;
				}
				// The arrow band runs from 2/9 to 4/9 of the height, using float division; the
				// left third goes back and the right third goes forward.
				if(event.getY() >= parent.Height * 2 / 3 / 3 && event.getY() <= parent.Height * 2 / 3 * 2 / 3) {
					if(event.getX() < parent.Width / 3) {
						parent.prevLevel();
						bHandle = true;
					}else if(event.getX() > parent.Width * 2 / 3) {
						parent.nextLevel();
						bHandle = true;
					}
				}
		}
		return bHandle;
	}
	
	/** action int puzzle page */
	private boolean puzzleTouch(MotionEvent event) {
		boolean bHandle = false;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:

			// record the Pic chosen
			choosePos = trans2Position(event.getX(), event.getY());
			
			if(null != choosePos) {
				sawX = event.getX();
				sawY = event.getY();
				bHandle = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(null != choosePos) {
				// The drag offset is measured from the touch-down point, for drawing the moving
				// tile.
				xMove = event.getX() - sawX;
				yMove = event.getY() - sawY;
				parent.pv.refresh();
				bHandle = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(null != choosePos) {
				Position targetPos = trans2Position(event.getX(), event.getY());

				if(null != targetPos) {
					// Dropping a tile on a cell holding the same bitmap, such as its own, is not
					// counted as a move.
					if(exchangeTiles(choosePos, targetPos)) {
						parent.playSound(Puzzle.SOUND_MOVE);
					}
					
					// The win check runs on every release inside the board, even without a swap.
					if(parent.checkFinish()) {
						parent.endGame();
						parent.playSound(Puzzle.SOUND_WIN);
					}
				}
				
				choosePos = null;
				parent.pv.refresh();
				bHandle = true;
			}
			break;
		}
		return bHandle;
	}

	/** translate the point to position in map */
	protected Position trans2Position(float clickX, float clickY) {
		Position pos = null;
		
		// range limited
		if(clickX < parent.PuzzleMap[0][0].left || clickX > parent.PuzzleMap[0][3].right || clickY < parent.PuzzleMap[0][0].top || clickY > parent.PuzzleMap[4][0].bottom) {
			return pos;
		}
		
		// Truncation maps a point to its cell; a point exactly on the bottom or right edge gives
		// row 5 or col 4, which is outside the map.
		int row = (int) ((clickY - parent.PuzzleMap[0][0].top) / parent.tileHeight);
		int col = (int) ((clickX - parent.PuzzleMap[0][0].left) / parent.tileWidth);
		pos = new Position(row, col);
		return pos;
	}

	/** exchange tiles postion in map */
	protected boolean exchangeTiles(Position chosePos, Position targetPos) {
		boolean isChange = false;
		// An out-of-range Position from trans2Position lands here and is treated as no swap.
		try {
			if(parent.PuzzleMap[targetPos.row][targetPos.col].pic != parent.PuzzleMap[chosePos.row][chosePos.col].pic) {
				Bitmap tmpPic = parent.PuzzleMap[targetPos.row][targetPos.col].pic;
				parent.PuzzleMap[targetPos.row][targetPos.col].pic = parent.PuzzleMap[chosePos.row][chosePos.col].pic;
				parent.PuzzleMap[chosePos.row][chosePos.col].pic = tmpPic;
				// steps counts only swaps that really happened.
				parent.steps++;
				isChange = true;
			}
		}catch (Exception e) {
		}
		
		return isChange;
	}

	/** get Overlap */
	protected float getOverlap() {
		float overlap = 0;
		return overlap;
	}
	
	/** force to update the background view with a thread*/
	protected void refresh() {
		// Each call draws on a new thread, so several draws can overlap during fast drags.
		new Thread(new ShowFactory.PuzzleBoardBuild(parent)).start();
	}

}
