/*
 * Second step of account creation. It checks the contact fields, signs up a Parse user keyed by
 * email, links that user to a Membership record, sends a welcome mail and then opens the home
 * screen. Each stage is a background call started only from the success path of the one before it,
 * so the steps run in a fixed order through nested callbacks. One progress dialog is shared by all
 * stages: its message changes as each stage starts, and each branch that ends the flow dismisses
 * it. An existing Membership row with a matching phone is reused; otherwise a new app membership
 * gets the next serial number.
 */
package in.fenreren.jungleebillee;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import net.sargue.mailgun.Configuration;
import net.sargue.mailgun.Mail;
import net.sargue.mailgun.MailRequestCallback;
import net.sargue.mailgun.Response;

public class CreateAccountScreen2 extends AppCompatActivity {

    ImageButton back;
    Button createAccount;
    EditText email,mobile,pass,confirmPass;
    TextView welcome;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_screen2);

        back = (ImageButton)findViewById(R.id.backButton); 
        createAccount = (Button) findViewById(R.id.create);
        email = (EditText)findViewById(R.id.email);
        mobile = (EditText)findViewById(R.id.mobile);
        pass = (EditText)findViewById(R.id.password);
        confirmPass = (EditText)findViewById(R.id.confirmPassword);
        welcome = (TextView)findViewById(R.id.welcomeName);
        
        // The name is not kept in a field. It is read again from the intent extra each time it is
        // needed: for the greeting, the user record, the new membership row and the mail body.
        welcome.setText("Welcome,\n"+getIntent().getExtras().getString("Name"));
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields are checked after trimming, so whitespace-only input counts as
                // empty. The values sent to Parse and the mail service later are the untrimmed
                // text.
                if(email.getText().toString().trim().length() == 0 || mobile.getText().toString().trim().length() == 0
                        || pass.getText().toString().trim().length() == 0 || confirmPass.getText().toString().trim().length() == 0)
                {
                    new AlertDialog.Builder(CreateAccountScreen2.this).setMessage("Please fill in all the fields...").setPositiveButton("Ok", null).show();
                }
                else
                {
                    // The passwords are compared exactly, without trimming, so "abc " and "abc" do
                    // not match. A mismatch shows a dialog and nothing is sent to the server.
                    if(pass.getText().toString().equals(confirmPass.getText().toString()))
                    {
                        // A new dialog is created for each attempt. It is the only progress
                        // indicator for the whole chain, so later stages update its message
                        // instead of creating their own.
                        final ProgressDialog dlg = new ProgressDialog(CreateAccountScreen2.this);
                        dlg.setTitle("Please Wait");
                        dlg.setMessage("Creating User Account...");
                        dlg.show();
                        final ParseUser user = new ParseUser();
                        // The email is used as both the Parse username and the email. Parse
                        // rejects a duplicate username, so signing up again with the same address
                        // fails at this first stage, and the server's message appears in the toast
                        // at the end.
                        user.setUsername(email.getText().toString());
                        user.setEmail(email.getText().toString());
                        user.setPassword(pass.getText().toString());
                        user.put("Mobile",mobile.getText().toString());
                        user.put("Name",getIntent().getExtras().getString("Name"));
                        // Every account created here is subscribed to the newsletter; the screen
                        // offers no choice about it.
                        user.put("SubscribeNewsletter",true);
                        user.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The membership steps begin only once sign-up has succeeded, so
                                // the user already exists on the server before any Membership row
                                // is read or written.
                                if(e == null)
                                {
                                    dlg.setMessage("Creating Member Number...");
                                    // This looks for a Membership row whose Phone equals the
                                    // mobile number as typed. A member already registered under
                                    // that phone is linked to it instead of getting a new number.
                                    // The match is exact, so spacing or formatting differences in
                                    // the number prevent a match.
                                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Membership");
                                    query.whereEqualTo("Phone", mobile.getText().toString());
                                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject parseObject, ParseException e) {
                                            // getFirstInBackground reports zero matches as
                                            // OBJECT_NOT_FOUND, so that code is not treated as a
                                            // failure. The call falls through with parseObject
                                            // null to the branch that creates a new membership.
                                            // Any other error ends the flow here, leaving the
                                            // signed-up user without MemberId or isMember.
                                            if(e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND)
                                            {
                                                dlg.dismiss();
                                                Toast.makeText(CreateAccountScreen2.this,"Something went wrong, Please try again later...",Toast.LENGTH_SHORT).show();
                                            }
                                            else if(parseObject != null)
                                            {
                                                // The existing row's MembershipNumber is copied into
                                                // the user's MemberId. The Membership row itself is
                                                // left unchanged, so it does not record the new
                                                // email.
                                                user.put("MemberId",parseObject.getString("MembershipNumber"));
                                                user.put("isMember",true);
                                                // The user must be saved again because MemberId and
                                                // isMember were set after sign-up had already stored
                                                // the record.
                                                user.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if(e == null)
                                                        {
                                                            // The mail settings are built again on each send.
                                                            // The API URL comes from a string resource, while
                                                            // the domain, credentials and sender are given
                                                            // inline.
                                                            Configuration config = new Configuration()
                                                            .apiUrl(getString(R.string.mailgun_api_url)).domain("company.example").apiKey("key-YOUR_MAILGUN_API_KEY").from("Junglee Billee", "hello@company.example");
                                                            // Only the greeting line changes, using the name
                                                            // from the intent; the rest of the body is fixed
                                                            // text.
                                                            String body = "Hello "+getIntent().getExtras().getString("Name")+",\n\nYou are the newest member of our Junglee Billee universe. We're excited to have you on board.\n\nA little bit about us - ‘Junglee Billee’, a stunning new concept Boutique-Studio- in-Bar. We are India’s first, stylized designer eatery and lifestyle destination dedicated to the deserving divas of modern times. Our Boutique-Studio-in- Bar offers a range of products suited to the many aspects of a woman’s lifestyle and personal living space from home furnishings to fashion, everything is up for sale.\n\nWe offers our guests a unique experience of tickling the taste buds with quirky India inspired food while enjoying the tongue in cheek curated, crafted, cared, bespoke décor.\n\nThe space is all about quirky set-ups-Bombay Velvet meets modern quirk. Attractive wallpaper patterns- developed keeping in mind the strong yet fluid nature of Art Nouveau. Very much like the strong-minded women who are the inspiration, the prints have the gentleness of the essence of being a woman but at the same time the strong mindedness of a strong willed individual. These prints represent a strong direction while being delicate and gentle in appearance. Subtle yet with a strong language, the prints and colors work hand in hand to create the collection.\n\nThat's not all, as a member you get 10% off everytime you dine with us.\n\n--\nWarm Regards\nJunglee Billee";
                                                            // sendAsync returns at once and reports its outcome
                                                            // through the callback. Both outcomes end on the
                                                            // home screen, because the account and membership
                                                            // are already saved whether or not the mail goes
                                                            // out.
                                                            Mail.using(config).to(email.getText().toString()).subject("Welcome to Junglee Billee").text(body).build().sendAsync(new MailRequestCallback() {
                                                                @Override
                                                                public void completed(Response response) {
                                                                    // On success the dialog closes and the home screen
                                                                    // opens. This screen is never finished, so it stays
                                                                    // on the back stack beneath the home screen.
                                                                    dlg.dismiss();
                                                                    startActivity(new Intent(CreateAccountScreen2.this,HomeScreen.class));
                                                                }

                                                                @Override
                                                                public void failed(Throwable throwable) {
                                                                    // The failure handling is posted to the UI thread
                                                                    // because it dismisses the dialog, shows a toast and
                                                                    // starts an activity.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            dlg.dismiss();
                                                                            Toast.makeText(CreateAccountScreen2.this, "Account created, but the welcome mail could not be sent...", Toast.LENGTH_SHORT).show();
                                                                            startActivity(new Intent(CreateAccountScreen2.this, HomeScreen.class));
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                        else
                                                        {
                                                            // Here the second user save failed. The account
                                                            // exists, but MemberId and isMember were not stored,
                                                            // and no mail is sent.
                                                            dlg.dismiss();
                                                            Toast.makeText(CreateAccountScreen2.this,"Something went wrong, Please try again later...",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                // The new row is created before the query and is
                                                // final so that the nested callback can fill it in
                                                // and save it.
                                                final ParseObject newMember = new ParseObject("Membership");
                                                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Membership");
                                                // Sorting by MembershipSerial in descending order
                                                // and keeping only rows whose MembershipType is
                                                // "App" makes the first result the highest app
                                                // serial issued so far.
                                                query.orderByDescending("MembershipSerial");
                                                query.whereEqualTo("MembershipType", "App");
                                                query.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(ParseObject parseObject, ParseException e) {
                                                        // As in the phone lookup, "no app memberships yet"
                                                        // arrives as OBJECT_NOT_FOUND. It is allowed through
                                                        // with parseObject null, so the numbering starts
                                                        // fresh.
                                                        if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                                            dlg.dismiss();
                                                            Toast.makeText(CreateAccountScreen2.this, "Something went wrong, Please try again later...", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        dlg.setMessage("Getting Member Number...");
                                                        // Worked example: with no app memberships the serial
                                                        // goes from 0 to 1, giving "JBA1". If the highest
                                                        // existing serial is 41, the new row gets 42 and
                                                        // "JBA42".
                                                        int serial = parseObject == null ? 0 : parseObject.getInt("MembershipSerial");
                                                        serial++;
                                                        newMember.put("Name",getIntent().getExtras().getString("Name"));
                                                        newMember.put("Phone",mobile.getText().toString());
                                                        newMember.put("Email",email.getText().toString());
                                                        newMember.put("MembershipType","App");
                                                        newMember.put("CreatedBy", "Android App");
                                                        newMember.put("MembershipSerial",serial);
                                                        // A separate final copy is needed because serial is
                                                        // reassigned by the increment above. Java only lets
                                                        // the anonymous callback below capture a variable
                                                        // that is final or effectively final.
                                                        final int finalSerial = serial;
                                                        // The number is the fixed prefix followed by the
                                                        // serial. The user's MemberId is built the same way
                                                        // after the save, so the two strings match.
                                                        newMember.put("MembershipNumber", "JBA"+serial);
                                                        newMember.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                // If saving the new membership fails, the flow
                                                                // stops. The signed-up user keeps no MemberId, and
                                                                // nothing created earlier is undone.
                                                                if (e != null) {
                                                                    dlg.dismiss();
                                                                    Toast.makeText(CreateAccountScreen2.this, "Something went wrong, Please try again later...", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                dlg.setMessage("Saving Member Number");
                                                                // MemberId is rebuilt from finalSerial with the same
                                                                // prefix instead of being read back from newMember.
                                                                user.put("MemberId", "JBA" + finalSerial);
                                                                user.put("isMember", true);
                                                                // The user is saved a second time only after the
                                                                // membership row has been stored, so a user's
                                                                // MemberId is never written before its Membership
                                                                // row exists.
                                                                user.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {
                                                                            // From here on the steps match the existing-member
                                                                            // branch above: the same mail settings, the same
                                                                            // body and the same navigation for both mail
                                                                            // outcomes.
                                                                            Configuration config = new Configuration()
                                                                                    .apiUrl(getString(R.string.mailgun_api_url)).domain("company.example").apiKey("key-YOUR_MAILGUN_API_KEY").from("Junglee Billee", "hello@company.example");
                                                                            String body = "Hello " + getIntent().getExtras().getString("Name") + ",\n\nYou are the newest member of our Junglee Billee universe. We're excited to have you on board.\n\nA little bit about us - ‘Junglee Billee’, a stunning new concept Boutique-Studio- in-Bar. We are India’s first, stylized designer eatery and lifestyle destination dedicated to the deserving divas of modern times. Our Boutique-Studio-in- Bar offers a range of products suited to the many aspects of a woman’s lifestyle and personal living space from home furnishings to fashion, everything is up for sale.\n\nWe offers our guests a unique experience of tickling the taste buds with quirky India inspired food while enjoying the tongue in cheek curated, crafted, cared, bespoke décor.\n\nThe space is all about quirky set-ups-Bombay Velvet meets modern quirk. Attractive wallpaper patterns- developed keeping in mind the strong yet fluid nature of Art Nouveau. Very much like the strong-minded women who are the inspiration, the prints have the gentleness of the essence of being a woman but at the same time the strong mindedness of a strong willed individual. These prints represent a strong direction while being delicate and gentle in appearance. Subtle yet with a strong language, the prints and colors work hand in hand to create the collection.\n\nThat's not all, as a member you get 10% off everytime you dine with us.\n\n--\nWarm Regards\nJunglee Billee";
                                                                            Mail.using(config).to(email.getText().toString()).subject("Welcome to Junglee Billee").text(body).build().sendAsync(new MailRequestCallback() {
                                                                                @Override
                                                                                public void completed(Response response) {
                                                                                    dlg.dismiss();
                                                                                    startActivity(new Intent(CreateAccountScreen2.this, HomeScreen.class));
                                                                                }

                                                                                @Override
                                                                                public void failed(Throwable throwable) {
                                                                                    // The failure callback is posted to the UI thread
                                                                                    // because it updates the dialog and starts an
                                                                                    // activity.
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            dlg.dismiss();
                                                                                            Toast.makeText(CreateAccountScreen2.this, "Account created, but the welcome mail could not be sent...", Toast.LENGTH_SHORT).show();
                                                                                            startActivity(new Intent(CreateAccountScreen2.this, HomeScreen.class));
                                                                                        }
                                                                                    });
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // The membership row was saved, but the user save
                                                                            // failed, so that row's number is not attached to
                                                                            // the account.
                                                                            dlg.dismiss();
                                                                            Toast.makeText(CreateAccountScreen2.this, "Something went wrong, Please try again later...", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // A failed sign-up shows Parse's own error message as the
                                    // toast text.
                                    dlg.dismiss();
                                    Toast.makeText(CreateAccountScreen2.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else
                    {
                        // The mismatch is reported before any dialog or network call, so the user
                        // can correct the fields and tap again.
                        new AlertDialog.Builder(CreateAccountScreen2.this).setMessage("Password and Confirm Password do not match...").setPositiveButton("Ok", null).show();
                    }
                }
            }
        });
    }
}
