/*
 * Runs a three-round workout timer on one screen: rounds of three minutes, each with its own bell
 * track, with rest periods of about one minute between them. The activity only hosts a fragment,
 * which holds all the state: an elapsed-seconds counter, a java.util.Timer, three MediaPlayers,
 * and the labels and check icons of five stages. Each second the timer thread posts a tick to the
 * UI thread, where checkLogic picks the phase from the counter, starts or pauses a bell, marks
 * stages through setRutina and refreshes the clock text. Start, pause and restart buttons drive
 * startTimer, stopTimer and restartRutina, and a banner ad is loaded below.
 */
package app.telbetor.MuayThaiTraining;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing fragment from the saved state, so adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

    }
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        View rootView;
        Button start_button;
        Button pause_button;
        Button restart_button;
        TextView round_textview;
        TextView tiempo;

        TextView label_1;
        TextView label_2;
        TextView label_3;
        TextView label_4;
        TextView label_5;
        ImageView check_1;
        ImageView check_2;
        ImageView check_3;
        ImageView check_4;
        ImageView check_5;


        /**
         * Elapsed seconds of the routine. Only the UI-thread runnable in startTimer reads and
         * increments it, and restartRutina sets it back to zero.
         */
        private int seconds = 0;
        /**
         * Replaced by a new instance each time startTimer schedules, because a cancelled Timer
         * cannot schedule tasks again.
         */
        Timer timer = new Timer();
        /**
         * True while no tick task is scheduled. It starts true so the first start press schedules
         * the timer.
         */
        boolean isPause = true;
        String state = "";
        MediaPlayer m_round_1;
        MediaPlayer m_round_2;
        MediaPlayer m_round_3;
        int round = 1;
        /**
         * Set once the final stage is reached. While it is true, the start and pause buttons do
         * nothing, and only restartRutina clears it.
         */
        boolean isfinishRutina = false;
        PowerManager.WakeLock wakeLock;
        public PlaceholderFragment() {

        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // A partial wake lock keeps the CPU running, so the timer keeps ticking while the
            // screen is off. onDestroyView releases it.
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            wakeLock.acquire();

            start_button = rootView.findViewById(R.id.start_button);
            pause_button = rootView.findViewById(R.id.pause_button);
            restart_button = rootView.findViewById(R.id.restar_button);
            round_textview = rootView.findViewById(R.id.round_textview);
            tiempo = rootView.findViewById(R.id.tiempo);
            label_1 = rootView.findViewById(R.id.label_1);
            label_2 = rootView.findViewById(R.id.label_2);
            label_3 = rootView.findViewById(R.id.label_3);
            label_4 = rootView.findViewById(R.id.label_4);
            label_5 = rootView.findViewById(R.id.label_5);
            check_1 = rootView.findViewById(R.id.check_1);
            check_2 = rootView.findViewById(R.id.check_2);
            check_3 = rootView.findViewById(R.id.check_3);
            check_4 = rootView.findViewById(R.id.check_4);
            check_5 = rootView.findViewById(R.id.check_5);



            m_round_1 = MediaPlayer.create(rootView.getContext(), R.raw.round1bell);
            m_round_1.start();
            m_round_1.pause();
            m_round_2 = MediaPlayer.create(rootView.getContext(), R.raw.round2bell);
            m_round_2.start();
            m_round_2.pause();
            m_round_3 = MediaPlayer.create(rootView.getContext(), R.raw.round3bell);
            m_round_3.start();
            m_round_3.pause();

            // Resets the labels, icons, counter and players, so the screen shows "Round 0/3" and
            // "00:00" before any button is pressed.
            restartRutina();

            start_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isfinishRutina)
                        startTimer();
                }
            });

            pause_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isfinishRutina)
                        stopTimer();
                }
            });
            restart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartRutina();
                }
            });
            AdView mAdView = rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            return rootView;

        }
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A tick after the fragment is detached would find no activity.
            stopTimer();
            wakeLock.release();
        }
        public void startTimer()
        {
            // A start press while the timer already runs is ignored, so only one tick task exists
            // at a time.
            if (isPause)
            {
                isPause = false;
                timer = new Timer();
                // Delay 0 runs the first tick at once, and period 1000 repeats it every second.
                // The task body runs on the timer thread, so the view updates are posted to the UI
                // thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The phase is checked and the clock is shown for the current
                                // value before the increment, so from a fresh start the first tick
                                // shows 00:00 and leaves seconds at 1.
                                checkLogic(seconds);
                                tiempo.setText(convertSecondsToClock(seconds));
                                seconds++;
                            }
                        });
                    }
                }, 0, 1000);
            }
        }
        /**
         * Round 1 covers seconds 0 to 179, rest covers 181 to 239, round 2 covers 241 to 420, rest
         * covers 422 to 481, round 3 covers 483 to 662, and the end comes from 663. Seconds 180,
         * 240, 421 and 482 match no branch. For example, 300 falls in round 2, so the round 2 bell
         * plays and the label reads "Round 2/3".
         */
        public void checkLogic(int seconds)
        {
            if(seconds >= 0 && seconds < 180) //miliseg == 180000
            {
                // This condition is false only when all three players play at once, so start and
                // the label are repeated on each tick of a round window. After a pause, the next
                // tick resumes the bell.
                if(!m_round_1.isPlaying() || !m_round_2.isPlaying() || !m_round_3.isPlaying()){
                    m_round_1.start();
                    round_textview.setText("Round 1/3");
                }
            }
            if(seconds >= 181 && seconds < 240)
            {
                // Stage 1 is marked on a tick in this rest window where the round 1 player is
                // still playing. Pausing that player makes later ticks in the window skip the
                // branch.
                if(m_round_1.isPlaying()){
                    m_round_1.pause();
                    setRutina(1);
                }
            }
            if(seconds >= 241 && seconds < 421) //miliseg == 180000
            {
                if(!m_round_1.isPlaying() || !m_round_2.isPlaying() || !m_round_3.isPlaying()){
                    m_round_2.start();
                    round_textview.setText("Round 2/3");
                    // Rounds 2 and 3 mark their stage on every tick of their window. setRutina
                    // only sets the same colour and icon again.
                    setRutina(2);
                }

            }
            if(seconds >= 422 && seconds < 482)
            {
                if(m_round_2.isPlaying())
                {
                    m_round_2.pause();
                    // As in the first rest, stage 3 is marked while the round 2 bell is still
                    // playing, and that bell is then paused.
                    setRutina(3);
                }
            }
            if(seconds >= 483 && seconds < 663) //miliseg == 180000
            {
                if(!m_round_1.isPlaying() || !m_round_2.isPlaying() || !m_round_3.isPlaying()){
                    m_round_3.start();
                    round_textview.setText("Round 3/3");
                    setRutina(4);
                }
            }
            // The routine ends once, even when a pause has stopped the round 3 player. After that,
            // start and pause do nothing until restart.
            if(seconds >= 663)
            {
                if(!isfinishRutina) {
                    m_round_3.pause();
                    setRutina(5);
                    // stopTimer cancels the task from inside its own tick, so no further tick
                    // follows the end.
                    stopTimer();
                    isfinishRutina = true;

                }
            }
        }
        /**
         * Can run while the timer runs, is paused or has finished.
         */
        public void restartRutina() {
            label_1.setTextColor(Color.parseColor("#FFFFFF"));
            label_2.setTextColor(Color.parseColor("#FFFFFF"));
            label_3.setTextColor(Color.parseColor("#FFFFFF"));
            label_4.setTextColor(Color.parseColor("#FFFFFF"));
            label_5.setTextColor(Color.parseColor("#FFFFFF"));
            check_1.setImageResource(R.drawable.uncheck);
            check_2.setImageResource(R.drawable.uncheck);
            check_3.setImageResource(R.drawable.uncheck);
            check_4.setImageResource(R.drawable.uncheck);
            check_5.setImageResource(R.drawable.uncheck);
            round_textview.setText("Round 0/3");
            tiempo.setText("00:00");
            // stopTimer must run while the old players still exist, since it queries and pauses
            // them. Calling isPlaying on a released MediaPlayer throws IllegalStateException.
            stopTimer();
            seconds = 0;
            // Each restart releases the old players and creates new ones, so the bells start again
            // from the beginning.
            m_round_1.release();
            m_round_2.release();
            m_round_3.release();
            m_round_1 = MediaPlayer.create(rootView.getContext(), R.raw.round1bell);
            m_round_2 = MediaPlayer.create(rootView.getContext(), R.raw.round2bell);
            m_round_3 = MediaPlayer.create(rootView.getContext(), R.raw.round3bell);
            isfinishRutina = false;

        }
        /**
         * Marks one of five stages by colouring its label and swapping in the check icon. Values 1
         * and 3 come from the rest windows, 2 and 4 from rounds 2 and 3, and 5 from the end. Any
         * other value changes nothing.
         */
        public void setRutina(int loop)
        {
            if(loop == 1) {
                label_1.setTextColor(Color.parseColor("#e86710"));
                check_1.setImageResource(R.drawable.check);
            }
            if(loop == 2){
                label_2.setTextColor(Color.parseColor("#e86710"));
                check_2.setImageResource(R.drawable.check);
            }
            if(loop == 3) {
                label_3.setTextColor(Color.parseColor("#e86710"));
                check_3.setImageResource(R.drawable.check);
            }
            if(loop == 4){
                label_4.setTextColor(Color.parseColor("#e86710"));
                check_4.setImageResource(R.drawable.check);
            }
            if(loop == 5){
                label_5.setTextColor(Color.parseColor("#e86710"));
                check_5.setImageResource(R.drawable.check);
            }
        }
        public void stopTimer()
        {
            // Setting isPause lets the next start press schedule a fresh timer.
            isPause = true;
            // purge clears the cancelled task from the queue. This Timer is not used again,
            // because startTimer builds a new one.
            timer.cancel();
            timer.purge();
            // Each player is paused only while it is playing, so a stop during a rest window
            // leaves the players as they are.
            if(m_round_1.isPlaying()) {
                m_round_1.pause();
            }
            if(m_round_2.isPlaying()) {
                    m_round_2.pause();
            }
            if(m_round_3.isPlaying()){
                m_round_3.pause();
            }
        }

        /**
         * Returns MM:SS only. Hours are left out, so 663 gives "11:03" and 3660 gives "01:00".
         */
        public String convertSecondsToClock(int seconds)
        {
            // For example, 75 gives minutes 1 and secs 15. Each part below 10 gets a leading zero,
            // so the result is "01:15".
            int minutes = (seconds % 3600) / 60;
            int secs = seconds % 60;
            String minute = ""+(minutes < 10 ? "0" : "")+minutes;
            String sec = ""+(secs < 10 ? "0" : "")+secs;

            return minute+":"+sec;
        }
    }
}
