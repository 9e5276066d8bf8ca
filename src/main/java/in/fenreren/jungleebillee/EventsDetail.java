/*
 * Shows one event chosen on the list screen. It reads the "objectId" extra, loads that Events row
 * from Parse in the background, fills in the title, time and description, and then downloads and
 * decodes the poster if the row has one. The share button builds plain text from whatever the
 * title and time views show when it is tapped.
 */
package in.fenreren.jungleebillee;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class EventsDetail extends AppCompatActivity {

    ImageButton back, share;
    ImageView poster;
    TextView name, when, desc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_detail);
        
        back = (ImageButton)findViewById(R.id.backButton);
        share = (ImageButton)findViewById(R.id.shareButton); 
        poster = (ImageView)findViewById(R.id.poster);
        name = (TextView)findViewById(R.id.name);
        when = (TextView)findViewById(R.id.when);
        desc = (TextView)findViewById(R.id.description);
        
        
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Events");
        // The query is passed in bare; fetchEvent adds the objectId filter itself from the intent
        // extra.
        fetchEvent(query);
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is taken from the views rather than from the Parse row, so a tap before
                // the load finishes shares whatever those views hold at that moment.
                String share = "Hi, Check out this event at Junglee Billee...\n\n"+name.getText().toString()+" on "+when.getText().toString()+"\n\nFor more info, download the App: http://onelink.example/company";
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                // Wrapping the intent in createChooser shows the picker each time instead of going
                // straight to a remembered default app.
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });
    }
    
    public void fetchEvent(ParseQuery<ParseObject> query)
    {
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setTitle("Please Wait");
        dlg.setMessage("Loading Event Details...");
        // The dialog is not cancelable, so it stays up until the callback dismisses it, which
        // happens first thing whether or not the query succeeded.
        dlg.setCancelable(false);
        dlg.show();
        // Filtering on objectId gives at most one row. With getFirstInBackground, a missing row
        // arrives as an error rather than a null object, so it ends up in the toast branch.
        query.whereEqualTo("objectId",getIntent().getExtras().getString("objectId"));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                dlg.dismiss();
                if(e == null)
                {
                    name.setText(parseObject.getString("Title"));
                    // The time is shown as "<Time>, <When>", for example "8 PM, Friday" when Time
                    // is "8 PM" and When is "Friday".
                    when.setText(parseObject.getString("Time")+", "+parseObject.getString("When"));
                    desc.setText(parseObject.getString("Description"));
                    // The poster is optional. Without one, the image view keeps whatever the
                    // layout gives it, and a failed download below leaves it unchanged as well.
                    ParseFile file = parseObject.getParseFile("Poster");
                    if(file != null)
                    {
                        file.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                if(e == null)
                                {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                                    poster.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
                else
                {
                    Toast.makeText(EventsDetail.this,"Error : "+e,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
