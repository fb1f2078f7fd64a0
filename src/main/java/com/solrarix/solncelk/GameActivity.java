/*
 * Runs a snake game on a COLS by ROWS grid drawn by the inner SnakeView. A Runnable on the main
 * looper calls step every DELAY ms and reposts itself while the step succeeds. Swipes only store
 * the next direction, which step applies on its next move. After a crash the score and mode 1 go
 * into SimpleSnakeActivity's static fields and the activity finishes. The tick is posted in
 * onResume and removed in onPause.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class GameActivity extends Activity {
    // Размер поля в клетках.
    static final int COLS = 20, ROWS = 20;
    // Время одного хода, мс.
    static final int DELAY = 200;
    // Очки за одну еду.
    static final int FOOD_SCORE = 10;

    // Поле игры.
    SnakeView view;
    Handler handler = new Handler(Looper.getMainLooper());

    // Ход змейки по таймеру.
    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (view.step()) {
                // Reposting from inside run keeps a single pending tick, which onPause removes.
                handler.postDelayed(this, DELAY);
            } else {
                // Змейка разбилась: счёт и режим для SimpleSnakeActivity.
                SimpleSnakeActivity.GAME_SCORE = view.score;
                SimpleSnakeActivity.GAME_MODE = 1;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new SnakeView(this);
        setContentView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(tick, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Пока экран скрыт, змейка стоит.
        handler.removeCallbacks(tick);
    }

    class SnakeView extends View {
        // Змейка по клеткам, голова первая.
        ArrayList<Point> snake = new ArrayList<>();
        // Клетка с едой.
        Point food;
        // Направление хода и следующее (со свайпа).
        int dx = 1, dy = 0, ndx = 1, ndy = 0;
        int score = 0;
        Random random = new Random();
        Paint paint = new Paint();
        // Начало свайпа.
        float downX, downY;

        /**
         * Three cells in the middle row heading right: head (10,10), then (9,10) and (8,10),
         * matching the starting dx = 1.
         */
        SnakeView(Context context) {
            super(context);
            for (int i = 0; i < 3; i++) {
                snake.add(new Point(COLS / 2 - i, ROWS / 2));
            }
            placeFood();
        }

        // Еда - на свободную клетку.
        void placeFood() {
            // Point.equals compares x and y, so contains matches by position; the caller must
            // leave at least one free cell for this loop to end.
            do {
                food = new Point(random.nextInt(COLS), random.nextInt(ROWS));
            } while (snake.contains(food));
        }

        // Один ход; false - удар о стену или о себя.
        boolean step() {
            // Развернуться назад в себя нельзя.
            if (ndx != -dx || ndy != -dy) {
                // Example: moving right (dx 1, dy 0), a left swipe gives ndx -1, ndy 0, the exact
                // opposite, so it is ignored until another swipe.
                dx = ndx;
                dy = ndy;
            }
            Point head = new Point(snake.get(0).x + dx, snake.get(0).y + dy);
            if (head.x < 0 || head.y < 0 || head.x >= COLS || head.y >= ROWS) return false;
            // Хвост уходит с клетки, поэтому в неё можно (еда на змейке не лежит).
            int hit = snake.indexOf(head);
            // The head may take the tail's cell, index size-1, because that tail is dropped below;
            // food never lies on the snake, so that move never grows it.
            if (hit >= 0 && hit < snake.size() - 1) return false;
            snake.add(0, head);
            if (head.equals(food)) {
                score += FOOD_SCORE;
                // With every cell filled placeFood would find no free cell and never return, so
                // the food is left where it was.
                if (snake.size() < COLS * ROWS) placeFood();
            } else {
                snake.remove(snake.size() - 1);
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                float mx = e.getX() - downX, my = e.getY() - downY;
                // Короткое касание - не свайп.
                if (Math.max(Math.abs(mx), Math.abs(my)) < 30) return true;
                // Направление - по большему смещению.
                if (Math.abs(mx) > Math.abs(my)) {
                    // Example: mx 50, my -20 turns right; mx 10, my 12 is under 30 on both axes
                    // and ignored.
                    ndx = mx > 0 ? 1 : -1;
                    ndy = 0;
                } else {
                    ndx = 0;
                    ndy = my > 0 ? 1 : -1;
                }
            }
            // Returning true for ACTION_DOWN is what makes the view receive the same gesture's
            // ACTION_UP.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Dividing the height into ROWS+1 rows leaves the last row for the score. Example:
            // 1080 by 1920 gives min(54, 91) = 54, a 1080-pixel board and text at baseline 1134.
            int cell = Math.min(getWidth() / COLS, getHeight() / (ROWS + 1));
            canvas.drawColor(Color.BLACK);
            paint.setColor(Color.DKGRAY);
            canvas.drawRect(0, 0, cell * COLS, cell * ROWS, paint);
            paint.setColor(Color.RED);
            drawCell(canvas, food, cell);
            paint.setColor(Color.GREEN);
            for (Point p : snake) {
                drawCell(canvas, p, cell);
            }
            paint.setColor(Color.WHITE);
            paint.setTextSize(cell);
            canvas.drawText("Очки: " + score, 0, cell * (ROWS + 1), paint);
        }

        void drawCell(Canvas canvas, Point p, int cell) {
            // The 1-pixel inset on each side leaves a 2-pixel grid line between neighbouring
            // cells.
            canvas.drawRect(p.x * cell + 1, p.y * cell + 1, (p.x + 1) * cell - 1, (p.y + 1) * cell - 1, paint);
        }
    }
}
