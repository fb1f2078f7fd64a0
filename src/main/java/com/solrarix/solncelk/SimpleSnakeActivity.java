package com.solrarix.solncelk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SimpleSnakeActivity extends Activity {
    // Очки.
    public static int GAME_SCORE=0;
    // Режим игры (0 - активна, 1 - окончена).
    public static int GAME_MODE=0;
    // Компонент Button.
    Button butt;
    // Компонент TextView.
    TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart(){
        // The layout is chosen in onStart, not onCreate, so GAME_MODE is re-read each time the
        // activity becomes visible again.
        super.onStart();
        // Если GAME_MODE=0, то игра идет.
        if(GAME_MODE==0){
            // Подключаем main.xml как основной для данного Activity.
            setContentView(R.layout.main);

            // Находим элемент button1.
            butt=findViewById(R.id.button1);
        }
        // Иначе игра окончена.
        else{
            // Подключаем lose.xml как основной для данного Activity.
            setContentView(R.layout.lose);
            // --- // Восстанавливаем интерфейс: // --- //
            butt=findViewById(R.id.button2);
            tv=findViewById(R.id.textView2);

            tv.setText(GAME_SCORE+"");
            TextView tv666 = findViewById(R.id.textView666);
            // The threshold is inclusive: a score of exactly 50 shows the extra text.
            if (GAME_SCORE>=50) {
                tv666.setVisibility(View.VISIBLE);
            }
        }
    }
    // Нажатие на Button: продолжить.
    public void st(View v){
        Intent intent = new Intent(this, GameActivity.class);
        // --- // Умолчания: // --- //
        GAME_MODE=0; GAME_SCORE=0;

        startActivity(intent);
    }

    // Нажатие на Button: выйти.
    public void exit(View v){
        finish();
    }
}
