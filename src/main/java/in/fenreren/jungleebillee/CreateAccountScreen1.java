/*
 * First step of account creation. It collects a name and refuses a blank one with a dialog. A
 * valid name is passed to the second screen as the "Name" extra. The back button closes the
 * screen, and the privacy button opens a web page in whatever app handles it.
 */
package in.fenreren.jungleebillee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class CreateAccountScreen1 extends AppCompatActivity {

    ImageButton back;
    Button next, privacy;
    EditText name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_screen1);
        
        name = (EditText)findViewById(R.id.name);
        back = (ImageButton)findViewById(R.id.backButton); 
        next = (Button)findViewById(R.id.next);
        privacy = (Button)findViewById(R.id.privacyPolicy);
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a web URI hands the page to the user's browser or another app
                // that handles it; this screen stays open underneath.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example")));
            }
        });
        
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm.isAcceptingText()) { // hide the soft keyboard if it is accepting text
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                // Trimming makes whitespace-only input such as "   " count as empty (length 0),
                // which shows the dialog. The text passed on below is the untrimmed original, so
                // leading or trailing spaces travel with the name.
                if(name.getText().toString().trim().length() == 0)
                {
                    new AlertDialog.Builder(CreateAccountScreen1.this).setMessage("Please enter a name...").setPositiveButton("Ok", null).show();
                }
                else
                {
                    Intent intent = new Intent(CreateAccountScreen1.this, CreateAccountScreen2.class);
                    // The second screen reads this value under the same "Name" key, both for its
                    // greeting and when it saves the user, so the two key strings must stay the
                    // same.
                    intent.putExtra("Name",name.getText().toString());
                    startActivity(intent);
                }
            }
        });
    }
}
