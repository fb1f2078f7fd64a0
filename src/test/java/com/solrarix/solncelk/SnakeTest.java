/*
 * Plays the snake game from MainActivity's button, through SimpleSnakeActivity's menu, into
 * GameActivity. It steers by swipes and advances the main looper by one DELAY per move until the
 * snake eats once and then runs into a wall. It then checks the statics
 * SimpleSnakeActivity.GAME_MODE and GAME_SCORE that the game leaves for the menu, the score the
 * menu shows once resumed, and that a new game resets them. The second test sets those statics
 * directly and builds the menu to check its extra text.
 */
package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The snake game: from MainActivity's button to the lose screen and a new game. */
@RunWith(RobolectricTestRunner.class)
public class SnakeTest {

    @Test
    public void gameEatsHitsWallAndLoseScreenShowsScore() {
        MainActivity main = AppRun.login("ivanov", "secret1");
        main.findViewById(R.id.main_snake).performClick();
        SimpleSnakeActivity menu = AppRun.follow(main, SimpleSnakeActivity.class);
        menu.findViewById(R.id.button1).performClick();
        GameActivity game = AppRun.follow(menu, GameActivity.class);
        GameActivity.SnakeView v = game.view;

        // Swipe toward the food each tick (never back into the neck) until the snake grows.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // The snake starts at 3 segments; the loop ends when it grows and fails after 60 moves.
        for (int t = 0; v.snake.size() == 3; t++) {
            assertTrue("no food eaten", t < 60);
            Point h = v.snake.get(0), n = v.snake.get(1);
            int[] best = null;
            int bestDist = Integer.MAX_VALUE;
            for (int[] d : dirs) {
                // Skips the direction whose next cell is the neck, which would turn the snake back
                // on itself.
                if (h.x + d[0] == n.x && h.y + d[1] == n.y) continue;
                // Manhattan distance from the next head cell to the food, e.g. head (5,5) and food
                // (7,5): moving right gives 1.
                int dist = Math.abs(h.x + d[0] - v.food.x) + Math.abs(h.y + d[1] - v.food.y);
                // The <= lets the later direction in dirs win a tie.
                if (dist <= bestDist) {
                    bestDist = dist;
                    best = d;
                }
            }
            swipe(v, best[0], best[1]);
            tick();
            assertFalse(game.isFinishing());
        }
        // No more swipes: it goes straight on into a wall.
        for (int t = 0; !game.isFinishing(); t++) {
            // With no swipe the snake keeps its last direction; the test fails if it has not
            // finished within COLS moves.
            assertTrue("no wall hit", t < GameActivity.COLS);
            tick();
        }
        assertEquals(1, SimpleSnakeActivity.GAME_MODE);
        // FOOD_SCORE for each segment grown past the starting 3.
        assertEquals(GameActivity.FOOD_SCORE * (v.snake.size() - 3), v.score);
        assertEquals(v.score, SimpleSnakeActivity.GAME_SCORE);

        // Back to the menu, as the host brings it back when the game finishes.
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // Takes the menu through pause, stop, restart, start and resume, as when it returns to the
        // front, after which it must show the score in textView2.
        inst.callActivityOnPause(menu);
        inst.callActivityOnStop(menu);
        inst.callActivityOnRestart(menu);
        inst.callActivityOnStart(menu);
        inst.callActivityOnResume(menu);
        assertEquals(String.valueOf(v.score), ((TextView) menu.findViewById(R.id.textView2)).getText().toString());

        menu.findViewById(R.id.button2).performClick();
        GameActivity again = AppRun.follow(menu, GameActivity.class);
        // A new game from button2 clears both statics and starts again at 3 segments.
        assertEquals(0, SimpleSnakeActivity.GAME_MODE);
        assertEquals(0, SimpleSnakeActivity.GAME_SCORE);
        assertEquals(3, again.view.snake.size());
    }

    @Test
    public void loseScreenShowsExtraTextFromFiftyPoints() {
        // 50 points show textView666, while 40 hide it.
        assertEquals(View.VISIBLE, loseScreen(50).findViewById(R.id.textView666).getVisibility());
        assertEquals(View.GONE, loseScreen(40).findViewById(R.id.textView666).getVisibility());
        // The statics are cleared again, since static values outlive this test.
        SimpleSnakeActivity.GAME_MODE = 0;
        SimpleSnakeActivity.GAME_SCORE = 0;
    }

    private static SimpleSnakeActivity loseScreen(int score) {
        SimpleSnakeActivity.GAME_MODE = 1;
        SimpleSnakeActivity.GAME_SCORE = score;
        return Robolectric.buildActivity(SimpleSnakeActivity.class).setup().get();
    }

    /** A finger's swipe over the game field in direction (x, y). */
    private static void swipe(View v, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Presses at (150,150) and lifts 100 px along the direction, e.g. (1,0) lifts at
        // (250,150).
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150 + 100 * x, 150 + 100 * y, 0));
    }

    /** One move of the snake. */
    private static void tick() {
        // Running the main looper's queue for DELAY ms lets the game's next scheduled move happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameActivity.DELAY));
    }
}
