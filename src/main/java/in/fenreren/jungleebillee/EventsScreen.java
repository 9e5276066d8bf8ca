/*
 * Lists every Events row from Parse, oldest first by creation time, with the count shown in the
 * header; tapping a row opens the detail screen for that row's objectId. fetchEvents copies each
 * result into a small holder in eventList, and the adapter reads that same list. Because of this,
 * a list position refers to the same event in the adapter and in the click handler. Each poster is
 * downloaded in the background when its row is drawn.
 */
package in.fenreren.jungleebillee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class EventsScreen extends AppCompatActivity {

    ImageButton back;
    TextView header;
    ListView listView;
    SegmentedGroup segment;
    /**
     * eventList is null until the first query succeeds. The click handler and the adapter both
     * index it by list position.
     */
    ArrayList<productDet> eventList;
    String category;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_screen);
        
        back = (ImageButton)findViewById(R.id.backButton);
        listView = (ListView)findViewById(R.id.list);
        segment = (SegmentedGroup)findViewById(R.id.segmentedControl);
        header = (TextView)findViewById(R.id.menuHeaderName);
        

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Events");
        fetchEvents(query);
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(EventsScreen.this, EventsDetail.class);
                // Position i can index eventList directly because the adapter was built from this
                // same list in the same order.
                intent.putExtra("objectId",eventList.get(i).objectId);
                startActivity(intent);
            }
        });
    }
    
    public void fetchEvents(ParseQuery<ParseObject> query)
    {
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setTitle("Please Wait");
        dlg.setMessage("Loading Events...");
        // The dialog cannot be cancelled; the query callback dismisses it after either outcome.
        dlg.setCancelable(false);
        dlg.show();
        
        // Ascending order on createdAt puts the oldest event at the top of the list.
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if(e == null)
                {
                    // For example, three rows give the header "Total Events : 3". With no rows the
                    // header shows 0 and the list is empty.
                    header.setText("Total Events : "+list.size());
                    // A new list replaces any earlier one on each successful fetch, and a new
                    // adapter is set over it.
                    eventList = new ArrayList<productDet>();
                    for(int i=0;i<list.size();i++)
                    {
                        String objectId = list.get(i).getObjectId();
                        String title = list.get(i).getString("Title");
                        ParseFile file = list.get(i).getParseFile("Poster");
                        eventList.add(new productDet(objectId,title,file));
                    }
                    listView.setAdapter(new viewProductsAdapter(EventsScreen.this, eventList));
                }
                else
                {
                    Toast.makeText(EventsScreen.this,"Error : "+e,Toast.LENGTH_SHORT).show();
                }
                // The dismiss call sits outside the if/else, so the dialog closes on success and
                // on error alike.
                dlg.dismiss();
            }
        });
    }
    
    /**
     * Holds one row: the Parse objectId passed to the detail screen, the title, and the poster
     * file, whose data has not been downloaded yet.
     */
    class productDet
    {
        String objectId, name;
        ParseFile file;
        public productDet(String id, String title, ParseFile poster) {
            objectId = id;
            name = title;
            file = poster;
        }
    }
    /**
     * The adapter reads from the holder list it is given; each item's id is simply its position.
     */
    class viewProductsAdapter extends BaseAdapter
    {
        Context context;
        ArrayList<productDet> list;
        viewProductsAdapter(Context c, ArrayList<productDet> det)
        {
            context = c;
            list = det;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call and the passed-in view is ignored.
            // Scrolling a row back into view therefore inflates it again and starts another poster
            // download.
            view = inflater.inflate(R.layout.events_cell,viewGroup,false);
            final TextView name = (TextView)view.findViewById(R.id.eventName);
            final ImageView poster = (ImageView)view.findViewById(R.id.poster);
            final productDet event = list.get(i);
            name.setText(event.name);
            if(event.file != null)
            {
                // The callback writes to the ImageView captured for this call. Because views are
                // not reused here, that ImageView belongs to this row alone. A failed download
                // leaves the row without a poster.
                event.file.getDataInBackground(new GetDataCallback() {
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
            return view;
        }
    }
}
