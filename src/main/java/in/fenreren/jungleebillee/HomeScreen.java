/*
 * Shows two buttons and, on a tap, starts either the events list or the first account-creation
 * step. Neither click calls finish, so this screen stays on the back stack.
 */
package in.fenreren.jungleebillee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class HomeScreen extends AppCompatActivity {

    /**
     * Left package-private so tests in this package can reach the buttons and click them directly.
     */
    Button events, createAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        // Both lookups must come after setContentView, since findViewById searches the layout that
        // call loads.
        events = (Button)findViewById(R.id.events);
        createAccount = (Button)findViewById(R.id.createAccount);

        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeScreen.this, EventsScreen.class));
            }
        });

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeScreen.this, CreateAccountScreen1.class));
            }
        });
    }
}
