/*
 * Draws a scrollable grid of digits on a SurfaceView and runs the game's input handling on a
 * separate worker thread. The UI thread turns MotionEvents into TouchEvent records and queues them
 * with addEvent. FieldThread waits in takeEvents, applies each event to the GameBoard and redraws
 * one frame per event while holding the SurfaceHolder's lock. Results go back through a Handler
 * built on the UI thread, keyed by a msgtype of 1 to 4 (score, bonus earned, skill and type, game
 * over), which updates labels and shows dialogs, ads and the high-score screen. Surface callbacks
 * drive the life cycle: surfaceCreated builds and starts a new worker, surfaceChanged gives it the
 * canvas size, and surfaceDestroyed stops and joins it.
 */
package com.jalrazo.udigits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Vector;

public class FieldView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Worker that owns the board, the scroll offset and the scaled bitmaps. Fields it shares with
     * the UI thread are read and written under the SurfaceHolder's monitor. The event queue has
     * its own monitor, so addEvent does not wait for a frame to finish drawing.
     */
    class FieldThread extends Thread {

        final float density = TheGame.getContext().getResources().getDisplayMetrics().density;
        /**
         * A drag threshold of 16 density-independent pixels, converted to pixels and rounded. For
         * example, a density of 2.0 gives 32.5, which is cast to 32. onTouchEvent compares
         * vertical movement against it before a gesture counts as a drag.
         */
        float touchSlop = (int) (16 * density + 0.5f);

        private Bitmap fontBitmap;
        private Bitmap crossedBitmap;
        private Bitmap dotBitmap;
        private Bitmap rowBitmap;
        private Bitmap topBitmap;
        private Bitmap bottomBitmap;
        private Bitmap selectedBitmap;
        private Bitmap selectedBonusBitmap;
        private Bitmap selectorBitmap;
        private Bitmap selectorBonusBitmap;

        private SurfaceHolder surfaceHolder;
        private Handler handler;
        // 1 = lose, 2 = pause, 3 = ready, 4 = running, 5 = win
        private int state;
        /**
         * Checked by run() and takeEvents, and set from the UI thread through setRunning.
         */
        private boolean running = false;

        /**
         * Hold the surface size from setSize. visibleRows and the scroll clamp in handleEvent read
         * canvasHeight.
         */
        private int canvasWidth = 1;
        private int canvasHeight = 1;

        private int scrollX = 0;
        private int scrollY = 0;

        private int lastTouchX = 0;
        private int lastTouchY = 0;

        /**
         * Wall-clock time in milliseconds before which handleEvent drops input. restartRunning and
         * resumeFromFocus set it 100 ms ahead, so a touch that arrives in that window after a
         * resume is discarded.
         */
        private long inputBlockUntil;

        private float scale = 1.0f;

        private GameBoard gameState;
        /**
         * Filled on the UI thread by addEvent and emptied in one batch by takeEvents. Its monitor
         * is also the wait/notify point that wakes the worker.
         */
        private Vector<TouchEvent> pendingEvents;

        private Object lock = new Object();
        /**
         * Set from the UI thread by setPaused. run() checks it only before taking each batch, so a
         * batch already taken is still processed.
         */
        private boolean paused;

        /**
         * Decodes and scales every image, then builds or restores the board. It reports the skill,
         * type, score and bonus count to the UI through the handler, so the handler must already
         * be usable here, before the thread starts.
         */
        public FieldThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            this.surfaceHolder = surfaceHolder;
            this.handler = handler;
            Resources res = context.getResources();

            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            // The first pass reads only the top image's dimensions, without allocating pixels, to
            // work out the zoom.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, R.drawable.field_top, options);

            float width = res.getDisplayMetrics().widthPixels;
            // The zoom fits the top image's native width to the screen width; for example, a 720
            // px image on a 1080 px screen gives 1.5. Every other image gets the same factor so
            // the pieces stay aligned with each other.
            float zoom = width / options.outWidth;

            options.inJustDecodeBounds = false;
            // With inScaled off, images decode at their native pixel size, so density scaling is
            // not applied on top of the zoom.
            options.inScaled = false;

            topBitmap = BitmapFactory.decodeResource(res, R.drawable.field_top, options);
            topBitmap = scaleBitmap(topBitmap, zoom);

            rowBitmap = BitmapFactory.decodeResource(res, R.drawable.field_row, options);
            rowBitmap = scaleBitmap(rowBitmap, zoom);

            bottomBitmap = BitmapFactory.decodeResource(res, R.drawable.field_bottom, options);
            bottomBitmap = scaleBitmap(bottomBitmap, zoom);

            selectedBitmap = BitmapFactory.decodeResource(res, R.drawable.digit_selected, options);
            selectedBitmap = scaleBitmap(selectedBitmap, zoom);

            selectedBonusBitmap = BitmapFactory.decodeResource(res, R.drawable.digit_selected_bonus, options);
            selectedBonusBitmap = scaleBitmap(selectedBonusBitmap, zoom);

            selectorBitmap = BitmapFactory.decodeResource(res, R.drawable.digit_selector, options);
            selectorBitmap = scaleBitmap(selectorBitmap, zoom);

            selectorBonusBitmap = BitmapFactory.decodeResource(res, R.drawable.digit_selector_bonus, options);
            selectorBonusBitmap = scaleBitmap(selectorBonusBitmap, zoom);

            fontBitmap = BitmapFactory.decodeResource(res, R.drawable.font_field, options);
            fontBitmap = scaleBitmap(fontBitmap, zoom);

            crossedBitmap = BitmapFactory.decodeResource(res, R.drawable.digit_crossed, options);
            crossedBitmap = scaleBitmap(crossedBitmap, zoom);

            dotBitmap = BitmapFactory.decodeResource(res, R.drawable.dot, options);
            dotBitmap = scaleBitmap(dotBitmap, zoom);

            // A new game uses the chosen skill and type; otherwise the no-argument board is the
            // recovered state. pauseThread clears isNewGame, so a worker rebuilt after the surface
            // returns takes this second branch.
            if (Field.isNewGame) {
                gameState = new GameBoard(Field.skillLevel, Field.gameType, 0);
            } else {
                gameState = new GameBoard(); //recovered state
            }
            // These messages are queued before the thread runs and set the score and header icons
            // once the UI thread processes its queue.
            sendSkillAndType(gameState.getSkillLevel(), gameState.getGameType());
            sendScore(gameState.getScore(), gameState.getBonusCount());

            setListener();
            pendingEvents = new Vector<TouchEvent>();
        }

        @Override
        public void run() {
            Log.d("FieldThread", "run()");
            // Each pass blocks in takeEvents until events or a wakeUp arrive, then draws one frame
            // per event. When the batch is empty nothing is drawn, and the loop goes back to check
            // running.
            while (running) {
                // While paused, the loop polls every 500 ms and takes no events, until it is
                // resumed or stopped.
                while(paused && running) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                TouchEvent[] events = takeEvents();
                for (int i = 0; i < events.length; i++) {
                    // The canvas can be null when the surface is not ready. The event is still
                    // applied in that case, but no frame is drawn or posted.
                    Canvas canvas = null;

                    try {
                        canvas = surfaceHolder.lockCanvas(null);
                        // Input is applied only in state 4 (running), and a frame is drawn in
                        // every state on a canvas that could be locked. Holding the holder's lock
                        // keeps setSize, showStatus and onKey from changing fields in the middle
                        // of a frame.
                        synchronized (surfaceHolder) {
                            if(state == 4)
                              handleEvent(events[i]);
                            if (canvas != null)
                                drawFrame(canvas);
                        }
                    }
                    finally {
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }

        /**
         * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 101 px at zoom
         * 1.5 is 151.5 and becomes 152. Filtering is off, so the scaled image is sampled without
         * smoothing.
         */
        private Bitmap scaleBitmap(Bitmap bitmap, float zoom) {
            float newWidth = bitmap.getWidth() * zoom;
            float newHeight = bitmap.getHeight() * zoom;

            return Bitmap.createScaledBitmap(bitmap, (int)(newWidth + 0.5), (int)(newHeight + 0.5), false);
        }

        /**
         * Layers are painted back to front, so the order matters. The white background comes
         * first, then the frame images, then the pending-selection highlight under the digits,
         * then the digits with their crossing marks. The cursor selector is drawn last, on top.
         */
        private void drawFrame(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            drawTopAndRows(canvas);
            drawSelected(canvas);
            drawCells(canvas);
            drawSelector(canvas);
        }

        /**
         * Each send method packs a bundle whose msgtype picks a case in the handler built by
         * startThread. The bundle keys must match the names that handler reads.
         */
        private void sendScore(int score, int bonus) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("msgtype", 1);
            b.putInt("score", score);
            b.putInt("bonus", bonus);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        private void sendBonus(int bonus) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("msgtype", 2);
            b.putInt("bonus", bonus);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        private void sendSkillAndType(int skill, int gameType) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("msgtype", 3);
            b.putInt("skill", skill);
            b.putInt("gametype", gameType);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        /**
         * gameWon and newRecord together choose the dialog text in handler case 4. In the calls
         * made here, a new record is sent only together with a win.
         */
        private void sendGameOver(boolean gameWon, boolean newRecord) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("msgtype", 4);
            b.putBoolean("gamewon", gameWon);
            b.putBoolean("newrecord", newRecord);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        /**
         * The screen point is turned into a cell index through the scroll offset. Cells are
         * square, with a pitch of one row height. Both the x and the y origin are the top image's
         * height, as in drawCells. An index past the last cell becomes -1, which
         * selectCell ignores.
         */
        private int cellIndexAt(int x, int y) {
            Point point = pointAt(x,y);
            int border = topBitmap.getHeight();
            int rowHeight = rowBitmap.getHeight();
            int dx = (point.x - border) / rowHeight;
            int dy = (point.y - border) / rowHeight;
            int index =  dx + dy * gameState.SIZE;
            return index >= gameState.cells.length ? -1 : index;
        }

        /**
         * Applies a tap to the board, then reports the new score; a -1 from cellIndexAt is
         * ignored. The board-cleared check runs before the limit check, so a move that clears the
         * board counts as a win even if the limit is also reached.
         */
        private void selectCell(int index) {
            if(index <= -1)
                return;

            gameState.select(index);
            sendScore(gameState.getScore(), gameState.getBonusCount());

            if (gameState.isBoardCleared()) {
                if(gameState.isNewHighScore()) {
                    // The score is recorded only for a new high score, and before the UI hears of
                    // the win.
                    gameState.recordScore();
                    sendGameOver(true, true);
                } else {
                    sendGameOver(true,false);
                }

            } else if (gameState.isLimitReached()) {
                sendGameOver(false, false);
                gameState.clearSavedDigits();
            }
        }

        /**
         * Paints the frame at the current vertical scroll. shift is how much of the first visible
         * row is cut off at the top. For example, a top of 100, a row of 60 and scrollY 130 give a
         * shift of 30, so rows 30 to 60 of the row image fill screen rows 0 to 30. When scrollY is
         * still inside the top image, its visible part is drawn instead, and the first row starts
         * right under it with no cut.
         */
        private void drawTopAndRows(Canvas canvas) {
            int shift = (scrollY - topBitmap.getHeight()) % rowBitmap.getHeight();
            int top = 0;
            if(scrollY < topBitmap.getHeight()) {
                //Top, part visible
                Rect dRect = new Rect(0, scrollY, topBitmap.getWidth(), topBitmap.getHeight());
                Rect vRect = new Rect(0, 0, topBitmap.getWidth(), topBitmap.getHeight() - scrollY);
                canvas.drawBitmap(topBitmap, dRect, vRect, null);
                shift = 0;
                // For example, scrollY 40 with a 100 px top copies image rows 40 to 100 to screen
                // rows 0 to 60, and the first row then starts at 60.
                top = topBitmap.getHeight() - scrollY;
            }

            // bottom is where the partly cut first row ends on screen and the full rows begin.
            int bottom = rowBitmap.getHeight() + top - shift;
            Rect dRect = new Rect(0, shift, rowBitmap.getWidth(), rowBitmap.getHeight());
            Rect vRect = new Rect(0, top, rowBitmap.getWidth(), bottom);

            canvas.drawBitmap(rowBitmap, dRect, vRect, null);

            int dy = rowBitmap.getHeight();
            int y = bottom;
            // visibleRows more full rows follow the cut one, then the bottom image, which can fall
            // below the canvas edge.
            int n = visibleRows();
            //Rows, fully visible or invisible
            for (int i = 0; i < n; ++i) {
                canvas.drawBitmap(rowBitmap,  0, y, null);
                y += dy;
            }

            //Bottom
            canvas.drawBitmap(bottomBitmap, 0, y, null);
        }

        /**
         * Applies one queued touch while the game is running. Events inside the inputBlockUntil
         * window are dropped entirely, drags included, so they do not update lastTouch. A drag (0)
         * moves scrollY by the finger's travel since the last recorded point, clamps it, and falls
         * through to the press case (1) to record the new point. For example, a last y of 400 and
         * a new y of 440 scroll up by 40. A tap (2) selects the cell, and a release after a drag
         * (3) does nothing.
         */
        private void handleEvent(TouchEvent e) {
            long now = System.currentTimeMillis();
            if(inputBlockUntil > now)
                return;

            // The index is worked out for every action, but only the tap case uses it.
            int index = cellIndexAt(e.x, e.y);
            switch(e.action) {
                case 0:
                    //scrolling
                    scrollX += lastTouchX - e.x;
                    scrollY += lastTouchY - e.y;

                    if(scrollX < 0)
                        scrollX = 0;

                    if(scrollY < 0)
                        scrollY = 0;

                    // Clamping scrollY to maxScroll minus the canvas height stops the last row and
                    // the bottom image at the lower edge. maxScroll is at least contentHeight,
                    // which covers the canvas whenever it is taller than the top and bottom
                    // images, so the result then stays at or above zero.
                    int maxScroll = maxScroll();
                    if(scrollY + canvasHeight > maxScroll) {
                        scrollY = maxScroll - canvasHeight;
                    }
                    // falls through
                case 1:
                    lastTouchX = e.x;
                    lastTouchY = e.y;
                    break;

                case 2:
                    selectCell(index);
                    break;

                default:
                    break;
            }
        }

        /**
         * Only the vertical scroll is added, so x stays in screen coordinates.
         */
        private Point pointAt(int x, int y) {
            y += scrollY;
            return new Point(x,y);
        }

        /**
         * Highlights the cell waiting for a partner when pendingIndex is not -1. The cell's column
         * and row, each times the row height, plus the top image height less one, give its board
         * position. For example, SIZE 9, a row of 60, a top of 100 and index 20 give (2*60+99,
         * 2*60+99) = (219, 219) before scrollY is subtracted. Bonus mode swaps in the bonus
         * highlight.
         */
        private void drawSelected(Canvas canvas) {
            int border = topBitmap.getHeight() - 1;
            int rowHeight = rowBitmap.getHeight();
            if(-1 != gameState.pendingIndex) {
                int dx = (gameState.pendingIndex % gameState.SIZE) * rowHeight + border;
                int dy = (gameState.pendingIndex / gameState.SIZE) * rowHeight + border;
                canvas.drawBitmap(gameState.bonusMode ? selectedBonusBitmap : selectedBitmap, dx, dy - scrollY, null);
            }
        }

        /**
         * Draws the digits only for rows that can be on screen. Each cell copies one square glyph
         * from the font strip and, if the cell is cleared, overlays a glyph from the crossed strip
         * chosen by randomOffset. Glyphs are drawn at their own size from the cell's top-left
         * corner and spaced one row height apart.
         */
        private void drawCells(Canvas canvas) {
            Cell[] cells = gameState.cells;

            int rowHeight = rowBitmap.getHeight();
            int x0 = topBitmap.getHeight();
            int x = x0;
            int y0 = topBitmap.getHeight();
            int y = y0;

            // The digit font is a strip of square glyphs as tall as the bitmap. Digit d is found
            // at x = d * height. The crossed strip is laid out the same way, indexed by
            // randomOffset.
            int digitWidth = fontBitmap.getHeight();
            int digitCrossedWidth = crossedBitmap.getHeight();

            // firstIndex is the first cell of the row that reaches the canvas top. For example,
            // scrollY 250, a top of 100 and a row of 60 give 150 / 60 = row 2, so cell 2 * SIZE.
            // It is always a multiple of SIZE, so the loop's first pass takes the new-row branch
            // and sets x and y.
            int firstIndex = (scrollY - y0 ) / rowHeight * gameState.SIZE;
            // One row more than visibleRows covers a row cut at both edges. The end is capped at
            // the cell count so a short last row does not run past the array.
            int count = (visibleRows() + 1) * gameState.SIZE + firstIndex;
            if(count >= cells.length)
                count = cells.length;

            for(int i = firstIndex; i < count; ++i) {
                // At the start of a row, x and y are recomputed from the index; within a row, x
                // just steps one row height to the right.
                if(i % gameState.SIZE == 0) {
                    y =  y0 + (i / gameState.SIZE) * rowHeight;
                    x = x0;
                } else {
                    x += rowHeight;
                }

                Rect dRect = new Rect(cells[i].value * digitWidth, 0, cells[i].value * digitWidth + digitWidth, digitWidth);
                Rect vRect = new Rect(x, y - scrollY, x + digitWidth, y + digitWidth - scrollY);

                canvas.drawBitmap(fontBitmap, dRect, vRect, null);
                if(cells[i].cleared) {
                    Rect dRect2 = new Rect(cells[i].randomOffset * digitCrossedWidth, 0, cells[i].randomOffset * digitCrossedWidth + digitCrossedWidth, digitCrossedWidth);
                    Rect vRect2 = new Rect(x, y - scrollY, x + digitCrossedWidth, y + digitCrossedWidth - scrollY);
                    canvas.drawBitmap(crossedBitmap, dRect2, vRect2, null);
                }
            }
        }

        /**
         * Hooks up the board callbacks. A match plays the crossing sound, a new bonus goes to the
         * UI as msgtype 2, and using a bonus reports the FIRST_BONUS achievement event through the
         * Field activity.
         */
        private void setListener() {
            GameListener listener = new GameListener() {
                @Override
                public void onMatch() {
                    playSound(soundCrossCells);
                }
                @Override
                public void onBonusEarned(int bonusCount) {
                    sendBonus(bonusCount);
                }
                @Override
                public void onBonusUsed() {
                    Field.getInstance().onGameEvent(TheGame.AchievementEvent.FIRST_BONUS);
                }
            };
            gameState.setListener(listener);
        }

        /**
         * Draws the cursor frame when cursor is not -1. The offset is half of the top height plus
         * one row plus the bottom height, less the selector's own height. For example, a top of
         * 100, a row of 60, a bottom of 80 and a 70 px selector give (240-70)/2 = 85, which is
         * added to the cell's column and row times the row height.
         */
        private void drawSelector(Canvas canvas) {
            if(-1 == gameState.cursor)
                return;

            int rowHeight = rowBitmap.getHeight();
            int border = (topBitmap.getHeight() + rowHeight + bottomBitmap.getHeight() - selectorBitmap.getHeight()) / 2;
            int dx = (gameState.cursor % gameState.SIZE) * rowHeight + border;
            int dy = (gameState.cursor / gameState.SIZE) * rowHeight + border;
            canvas.drawBitmap(gameState.bonusMode ? selectorBonusBitmap : selectorBitmap, dx, dy - scrollY, null);
        }

        /**
         * Queues a drag at the last touch point, so its scroll distance is zero. It wakes the
         * worker: when the game is running, handleEvent re-clamps scrollY against the current
         * board and canvas, and a frame is drawn in any state.
         */
        private void sendScrollEvent() {
            TouchEvent event = new TouchEvent();
            event.action = 0;
            event.x = lastTouchX;
            event.y = lastTouchY;
            addEvent(event);
        }

        /**
         * The height of the top, the bottom and the rows visibleRows gives; for example, 100 + 80
         * + 14 * 60 = 1020 for a 1000 px canvas. Because the row count is rounded up, the result
         * is at least the canvas height.
         */
        private int contentHeight() {
            return topBitmap.getHeight() + bottomBitmap.getHeight() + visibleRows() * rowBitmap.getHeight();
        }

        /**
         * The number of rows needed to fill the space between the top and bottom images, rounded
         * up. For example, a 1000 px canvas with a top of 100, a bottom of 80 and a row of 60
         * leaves 820, which is 13 remainder 40 and so 14 rows.
         */
        private int visibleRows() {
            int height = canvasHeight - (topBitmap.getHeight() + bottomBitmap.getHeight());
            int rows = height / rowBitmap.getHeight();
            if(height % rowBitmap.getHeight() != 0)
                ++rows;
            return rows;
        }

        /**
         * The total board height in pixels: top, bottom and one row height per board row. It is
         * never less than contentHeight, so a short board still fills the canvas. handleEvent and
         * addDigits subtract the canvas height from it to get the largest scrollY.
         */
        private int maxScroll() {
            int result = topBitmap.getHeight() + bottomBitmap.getHeight() + rowCount() * rowBitmap.getHeight();
            int content = contentHeight();
            if(result < content)
                result = content;
            return result;
        }

        /**
         * (n - 1) / SIZE + 1 rounds the cell count up to whole rows; for example, 95 cells with
         * SIZE 9 give 94 / 9 + 1 = 11. The result is raised to visibleRows for a board shorter
         * than the screen.
         */
        private int rowCount() {
            int result = (gameState.cells.length - 1) / gameState.SIZE + 1;
            int visible = visibleRows();
            if(result < visible)
                result = visible;
            return result;
        }

        /**
         * Runs on the UI thread, under the holder's lock, when the add button is clicked. After
         * extra cells are added and the sound is played, a board taller than one screen moves the
         * cursor to the last cell and scrolls to the bottom. The warning look is then refreshed,
         * and a board at its limit ends the game as a loss and clears the saved digits.
         */
        private void addDigits() {
            gameState.addExtraCells();
            playSound(soundAddDigits);

            if(gameState.cells.length > visibleRows() * gameState.SIZE) {
                gameState.cursor = gameState.cells.length - 1;
                scrollY = maxScroll() - canvasHeight;
            }

            updateWarning();

            if(gameState.isLimitReached()) {
                sendGameOver(false, false);
                gameState.clearSavedDigits();
            }
        }

        /**
         * Switches the add button and the score colour between their normal and warning looks,
         * based on the remaining count. Each call in the warning state also vibrates for 500 ms
         * when vibration is enabled, so it vibrates on every score message and every add click
         * while the warning lasts.
         */
        private void updateWarning() {
            // The warning holds from 1500 remaining upward, since 1500 * 2 = 3000.
            boolean warning = gameState.getRemainingCount() * 2 >= 3000;
            if(warning) {
                addDigitsButton.setBackgroundResource(R.drawable.icon_field_add_warning);
                scoreView.setTextColor(getResources().getColor(R.color.warning_color));

                if(TheGame.loadVibrationEnabled()) {
                    vibrator.vibrate(500);
                }

            } else {
                addDigitsButton.setBackgroundResource(R.drawable.icon_field_add);
                scoreView.setTextColor(getResources().getColor(R.color.regular_label_color));
            }
        }

        /**
         * Waiting happens only while the queue is empty and the thread is running. A wakeUp with
         * nothing queued returns an empty array, and run() then checks running again. The whole
         * queue is taken at once under its own lock.
         */
        private TouchEvent[] takeEvents() {
            synchronized(pendingEvents) {
                if (pendingEvents.size() == 0 && running) {
                    try {
                        pendingEvents.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // The copy and the clear both happen under the queue's lock, so each queued event
                // is returned exactly once.
                TouchEvent[] events = new TouchEvent[pendingEvents.size()];
                pendingEvents.copyInto(events);
                pendingEvents.removeAllElements();
                return events;
            }
        }

        /**
         * Sets the running state with a 100 ms input block, so touches left over from before the
         * start or resume are dropped.
         */
        public void restartRunning() {
            synchronized (surfaceHolder) {
                inputBlockUntil = System.currentTimeMillis() + 100L;
                setState(4);
            }
        }

        /**
         * Goes through showStatus with no extra text. The holder's monitor is reentrant, so the
         * nested lock there does not block.
         */
        public void setState(int state) {
            synchronized (surfaceHolder) {
                showStatus(state, null);
            }
        }

        /**
         * Called from surfaceChanged. Storing the size under the holder's lock keeps a frame from
         * seeing a half-updated width and height. scale is the canvas width over the row image
         * width; for example, 1080 / 720 = 1.5.
         */
        public void setSize(int width, int height) {
            synchronized (surfaceHolder) {
                canvasWidth = width;
                canvasHeight = height;

                Log.d("FieldThread", "canvasWidth=" + canvasWidth);
                Log.d("FieldThread", "rowBitmap.getWidth()=" + rowBitmap.getWidth());

                scale = (float)canvasWidth / rowBitmap.getWidth();

                Log.d("FieldThread", "scale=" + scale);
            }
        }

        /**
         * Stores the state and sends the UI a status line and its visibility. Running (4) hides
         * the line with empty text. Any other state shows the state word, with the given text, if
         * any, on the line above it.
         */
        public void showStatus(int state, CharSequence text) {
            Message msg;
            synchronized (surfaceHolder) {
                this.state = state;

                if(this.state == 4) {
                    msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", "");
                    b.putInt("viz", View.INVISIBLE);
                    msg.setData(b);
                    handler.sendMessage(msg);

                } else {
                    CharSequence str = "";
                    if (this.state == 3) {
                        str = "ready";
                    } else if (this.state == 2) {
                        str = "pause";
                    } else if (this.state == 1) {
                        str = "lose";
                    } else if (this.state == 5) {
                        str = "win";
                    }

                    if (text != null) {
                        str = text + "\n" + str;
                    }

                    msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", str.toString());
                    b.putInt("viz", View.VISIBLE);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * Called on the UI thread. notify wakes the worker if it is waiting in takeEvents; one
         * notify is enough because only the worker's run loop waits on this queue.
         */
        public void addEvent(TouchEvent event) {
            synchronized(pendingEvents) {
                pendingEvents.addElement(event);
                pendingEvents.notify();
            }
        }

        /**
         * Once false, the run loop ends. A worker blocked waiting for events also needs wakeUp,
         * which surfaceDestroyed calls.
         */
        public void setRunning(boolean b) {
            Log.d("FieldThread", "setRunning(" + b + ")");
            running = b;
        }

        /**
         * Claims the D-pad keys and the space, W, S, A and D keys by returning true without acting
         * on them. Every other key returns false so the system can handle it.
         */
        boolean onKey(int keyCode, KeyEvent msg) {
            synchronized (surfaceHolder) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_W:
                    case KeyEvent.KEYCODE_S:
                        return true;
                    case KeyEvent.KEYCODE_A:
                    case KeyEvent.KEYCODE_D:
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * Moves only a running game to pause, so a ready, won or lost state is left as it is when
         * the window loses focus.
         */
        public void pauseIfRunning() {
            synchronized (surfaceHolder) {
                if(state == 4)
                    setState(2);
            }
        }

        /**
         * Only sets the flag. run() sees it before the next batch and then sleeps in 500 ms steps.
         */
        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        /**
         * Unlike pauseIfRunning, this sets state 4 whatever the previous state was, after blocking
         * input for 100 ms.
         */
        public void resumeFromFocus() {
            synchronized (surfaceHolder) {
                inputBlockUntil = System.currentTimeMillis() + 100L;
            }
            setState(4);
        }

        /**
         * Used after setRunning(false), so a worker blocked in takeEvents gets out and the join in
         * surfaceDestroyed can finish.
         */
        public void wakeUp() {
            synchronized (pendingEvents) {
                pendingEvents.notify();
            }
        }
    }

    // action: 0 = drag, 1 = press, 2 = tap, 3 = release after a drag
    class TouchEvent {
        public int action;
        public int x;
        public int y;
    }

    /**
     * Replaced by a new instance on each surfaceCreated; each surface's worker is joined in
     * surfaceDestroyed.
     */
    private FieldThread thread;
    private SurfaceHolder holder;
    private ImageButton addDigitsButton;
    private ImageButton bonusBoxButton;
    private ImageView gameTypeView;
    private TextView scoreView;
    private Context context;
    private ImageView skillLevelView;
    private boolean threadStarted;
    /**
     * True once the current gesture has moved past touchSlop. It decides whether lifting the
     * finger counts as a tap or as a release after a drag.
     */
    private boolean touchActive = false;
    private InterstitialAd interstitialAd;
    private Vibrator vibrator;

    /**
     * Registers for surface callbacks and takes key focus, then prepares the vibrator, the sound
     * pool and the first interstitial ad load. No worker exists yet; it is started in
     * surfaceCreated, so onKeyDown and onTouchEvent expect the surface to have been created first.
     */
    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        initSounds();

        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        // The interstitial gets its unit id from resources, and loadAdRequest starts fetching an
        // ad so showAd can find one loaded later.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_on_bonus));

        loadAdRequest();
    }

    /**
     * Does nothing until soundsLoaded is true. This also covers sound being off, since initSounds
     * then never creates the pool. Playback volume follows the music stream; for example, level 6
     * of 15 gives 0.4 on both channels. Sounds play at priority 1, without looping, at normal
     * rate.
     */
    private void playSound(int sound){
        if(!soundsLoaded)
            return;
        final AudioManager audioManager = (AudioManager) Field.getInstance().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(sound, volume, volume, 1, 0, 1f);
    }

    /**
     * With sound off it returns before creating the pool, which leaves soundsLoaded false.
     * Otherwise the volume keys are pointed at the music stream, a pool of up to 10 streams is
     * created, and four samples are queued for loading; start_game is loaded twice under separate
     * ids.
     */
    private void initSounds() {
        if(!TheGame.loadSoundEnabled()) {
            return;
        }

        Field.getInstance().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // soundsLoaded becomes true on the first completed load, whatever its status, not when all
        // four samples are done.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundsLoaded = true;
            }
        });

        soundAddDigits = soundPool.load(Field.getInstance(), R.raw.add_digits, 1);
        soundCrossCells = soundPool.load(Field.getInstance(), R.raw.cross_cells, 1);
        soundStartGame = soundPool.load(Field.getInstance(), R.raw.start_game, 1);
        soundStartGameAlt = soundPool.load(Field.getInstance(), R.raw.start_game, 1);
    }

    private SoundPool soundPool;
    private boolean soundsLoaded;
    private int soundAddDigits;
    private int soundCrossCells;
    private int soundStartGame;
    private int soundStartGameAlt;

    /**
     * Starts fetching a new interstitial with a default request. It is called in the constructor
     * and after each ad shown in the bonus paths.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only if a load has finished; otherwise it just logs, and nothing here
     * retries.
     */
    private void showAd() {
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.d("FieldView", "Ad did not load");
        }
    }

    /**
     * Builds a new worker whose handler applies its messages on the UI thread. The Handler is
     * created here, during surfaceCreated, and binds to this thread's looper.
     */
    private void startThread() {
        Log.d("FieldView", "creating a NEW thread");
        thread = new FieldThread(holder, context, new Handler() {
            @Override
            public void handleMessage(Message m) {
                final Field me = Field.getInstance();
                AlertDialog.Builder b = null;
                switch(m.getData().getInt("msgtype")) {
                    // Case 1 refreshes the score text and the bonus box, then the warning look.
                    case 1: // score
                        scoreView.setText(Integer.toString(m.getData().getInt("score")));

                        int bonus = m.getData().getInt("bonus");
                        // With bonuses left, the box icon is redrawn on a copy of the bitmap with
                        // the count in white. The text size is two fifths of the height, the text
                        // is centred horizontally, and the baseline sits at three quarters of the
                        // height; for example, a 100 px icon gets 40 px text on baseline 75. With
                        // no bonuses, the box is hidden.
                        if(bonus > 0) {
                            Resources resources = FieldView.this.getResources();
                            Bitmap bmp1 = BitmapFactory.decodeResource(resources, R.drawable.icon_field_bonus);
                            Bitmap bmp2 = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                            Canvas canvas = new Canvas(bmp2);
                            canvas.drawBitmap(bmp1, new Matrix(), null);

                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);
                            paint.setTextSize(canvas.getHeight() * 2 / 5);
                            Rect bounds = new Rect();
                            String text = Integer.toString(bonus);
                            paint.getTextBounds(text, 0, text.length(), bounds);
                            int x = (canvas.getWidth() - bounds.width()) / 2;
                            int y = canvas.getHeight() * 3 / 4;
                            canvas.drawText(text, x, y, paint);

                            bonusBoxButton.setBackgroundDrawable(new BitmapDrawable(resources, bmp2));
                            bonusBoxButton.setVisibility(View.VISIBLE);
                        } else {
                            bonusBoxButton.setVisibility(View.INVISIBLE);
                        }

                        // This runs on the UI thread, which is where updateWarning must change the
                        // button and label. It reads the board under the holder's lock.
                        synchronized (holder) {
                            thread.updateWarning();
                        }

                        break;

                    case 2: // bonus earned
                        // At skill level 2 no message is shown; a free game only gets an ad and a
                        // new ad request.
                        if(2 == Field.skillLevel) {
                            if (!TheGame.isFullGame) {
                                showAd();
                                loadAdRequest();
                            }
                            break;
                        }

                        // At other skill levels, the bonus message appears as a toast in the full
                        // game and as a dialog in the free one. Both OK and cancel on the dialog
                        // show an ad and request the next one.
                        final String msg = me.getString(R.string.msg_bonus);
                        b = new AlertDialog.Builder(me);
                        b.setMessage(msg);
                        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(!TheGame.isFullGame) {
                                    showAd();
                                    loadAdRequest();
                                }
                            }
                        });
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(!TheGame.isFullGame) {
                                    showAd();
                                    loadAdRequest();
                                }
                            }
                        });

                        Log.d("FieldView", "Before Bonus alert");
                        if(TheGame.isFullGame) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        } else {
                            b.show();
                        }
                        Log.d("FieldView", "After Bonus alert");
                        break;

                    case 3: // skill level and game type
                        final int skill = m.getData().getInt("skill");
                        final int gameType = m.getData().getInt("gametype");
                        skillLevelView.setBackgroundResource(TheGame.getSkillIcon(skill));
                        gameTypeView.setBackgroundResource(TheGame.getFieldIcon(gameType));
                        break;

                    // Case 4 reports a win as an achievement event and picks the lose, new-score
                    // or score-not-beaten text.
                    case 4: // game over
                        final boolean gameWon = m.getData().getBoolean("gamewon");
                        final boolean newRecord = m.getData().getBoolean("newrecord");
                        int msgid = R.string.msg_lose;
                        if(gameWon) {
                            me.onGameEvent(TheGame.AchievementEvent.GAME_WON);
                            msgid = newRecord ? R.string.msg_win_newscore : R.string.msg_win_scorenotbeaten;
                        }
                        b = new AlertDialog.Builder(me);
                        b.setMessage(me.getString(msgid));
                        // OK and cancel do the same thing: open the high scores, finish this
                        // activity, and show an ad for a won free game.
                        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                me.startActivity(new Intent(me, HighScores.class));
                                me.finish();
                                if(!TheGame.isFullGame) {
                                    if (gameWon) {
                                        showAd();
                                    }
                                }
                            }
                        });
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                me.startActivity(new Intent(me, HighScores.class));
                                me.finish();
                                if(!TheGame.isFullGame) {
                                    if (gameWon) {
                                        showAd();
                                    }
                                }
                            }
                        });

                        Log.d("FieldView", "Before Game Over alert");
                        b.show();
                        Log.d("FieldView", "After Game Over alert");
                        break;
                }
            }
        });
        // running is set before start() so run() enters its loop rather than exiting at once.
        // restartRunning then sets state 4 and blocks input for 100 ms.
        thread.setRunning(true);
        thread.start();
        thread.restartRunning();
        threadStarted = true;
    }

    /**
     * Stops event handling and clears isNewGame, so the next worker built in surfaceCreated
     * restores the saved board instead of starting a new game.
     */
    public void pauseThread() {
        Log.d("FieldView", "pause()");
        thread.setPaused(true);
        Field.isNewGame = false;
    }

    /**
     * Clears the pause flag if a worker exists; surfaceCreated calls this right after startThread.
     */
    public void resumeThread() {
        Log.d("FieldView", "resume()");
        if(thread != null) {
            thread.setPaused(false);
        }
    }

    public FieldThread getThread() {
        return thread;
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();
    }
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return thread.onKey(i, keyEvent);
    }
    /**
     * Turns raw motion into queued TouchEvents. Down starts a gesture as a press, which records
     * the start point on the worker. Moves are dropped until the vertical distance from the
     * worker's last recorded y reaches touchSlop; after that, every move is a drag. Up becomes a
     * tap if the gesture never became a drag, and a release otherwise. Other actions are consumed
     * without queueing anything. For example, with a 32 px slop and a press at y 400, a move to
     * 420 is ignored and a move to 440 starts the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchEvent e;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            touchActive = false;
            e = new TouchEvent();
            e.action = 1;

        } else if(MotionEvent.ACTION_MOVE == event.getAction()) {
            if(!touchActive) {
                if(Math.abs(thread.lastTouchY - (int)event.getY()) < thread.touchSlop) {
                    return true;
                }
            }
            touchActive = true;
            e = new TouchEvent();
            e.action = 0;

        } else if(MotionEvent.ACTION_UP == event.getAction()) {
            e = new TouchEvent();
            e.action = 3;
            if(!touchActive)
                e.action = 2;

        } else {
            return true;
        }

        e.x = (int) event.getX();
        e.y = (int) event.getY();
        thread.addEvent(e);
        return true;
    }
    /**
     * Losing focus pauses only a running game, while regaining focus always sets the running state
     * after the 100 ms input block. Both are skipped until the first worker exists.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if(!hasWindowFocus && thread != null) {
            thread.pauseIfRunning();
        } else if(thread != null) {
            thread.resumeFromFocus();
        }
    }
    /**
     * Keeps the button and wires its clicks to add digits to the board, then queues a
     * zero-distance drag so the worker redraws the new cells at the new scroll.
     */
    public void setAddDigitsImageView(ImageButton addDigits) {
        addDigitsButton = addDigits;
        addDigitsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The board and the scroll change under the holder's lock, as on the field thread.
                synchronized (holder) {
                    thread.addDigits();
                }
                thread.sendScrollEvent();
            }
        });
    }

    /**
     * Toggles bonus mode under the holder's lock and queues a redraw, so the highlight and the
     * selector switch to their bonus images.
     */
    public void setBonusBoxImageView(ImageButton imageButton) {
        bonusBoxButton = imageButton;
        bonusBoxButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                synchronized (holder) {
                    thread.gameState.toggleBonus();
                }
                thread.sendScrollEvent();
            }
        });
    }

    public void setGameTypeImageView(ImageView gameType) {
        gameTypeView = gameType;
    }

    public void setScoreTextView(TextView score) {
        scoreView = score;
    }

    public void setSkillLevelImageView(ImageView skillLevel) {
        skillLevelView = skillLevel;
    }

    /**
     * A new size changes visibleRows and the scroll limits, so a zero-distance drag is queued to
     * re-clamp scrollY and draw at the new size.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
        Log.d("FieldView", "surfaceChanged()");
        thread.setSize(width, height);
        thread.sendScrollEvent();
    }
    /**
     * Each new surface gets its own worker, which restores the saved board unless a new game is
     * flagged.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("FieldView", "surfaceCreated()");
        startThread();
        resumeThread();
    }
    /**
     * Pauses first, which also clears isNewGame, then stops the loop and wakes the worker if it is
     * blocked on the queue. With running false, the 500 ms pause polling in run() also ends. The
     * join is retried after each interruption until the worker has ended, so no frame is drawn on
     * the surface after this returns.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("FieldView", "surfaceDestroyed()");
        pauseThread();
        thread.setRunning(false);
        thread.wakeUp();
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
                Log.d("FieldView", "destroyed/joined the thread");
            } catch (InterruptedException e) {
            }
        }
    }
}
