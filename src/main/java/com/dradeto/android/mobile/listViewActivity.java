/*
 * Builds a list screen from an XML document passed in the intent. onCreate turns the "xpathquery"
 * extra into a set of tag names and pull-parses the "xmldoc" extra until every name has been seen
 * as a start tag. It then turns each child element of that container into a row map with Name,
 * Other, Miniature, HaveChild, ID and an extended xpathquery. The rows feed myAdapter, which draws
 * them and starts a DownloadImagesTask for each miniature; lauchedTasks keeps those tasks so
 * onPause can cancel them and onResume can restart pending ones. Clicking a row opens a circuit
 * screen, a page screen, or this same activity one level deeper.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class listViewActivity extends Activity {
	
	private static final String TAG = "ListViewActivity";
    ImageButton imageButton1;
    /**
     * Every download task started by getView, kept so onPause and onResume can reach them; entries
     * are never removed.
     */
    protected List<DownloadImagesTask> lauchedTasks;
    /**
     * Alias of this activity that the adapter hands to each download task as its context.
     */
    protected Activity activity;
    protected myAdapter adapter;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;  
		
		lauchedTasks = new LinkedList<DownloadImagesTask>();
		
    	Intent thisIntent = getIntent(); 
    	// Without extras both stay empty; an empty query splits to one empty name, which never
    	// matches a tag, so the list stays empty.
    	String xpathquery = ""; 
    	String xmldoc = "";
    	if(thisIntent.getExtras() != null)
    	{
    		xpathquery = thisIntent.getExtras().getString("xpathquery");
    		xmldoc = thisIntent.getExtras().getString("xmldoc");
    	}
        
        setContentView(R.layout.listview);

 	    imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
 	    View.OnClickListener myListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	    		Intent intent = new Intent(listViewActivity.this, Krea3MobileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("firstScreen","1");
				listViewActivity.this.startActivity(intent);
	        }
	    };
	    imageButton1.setOnClickListener(myListener);
    	
		//////////////////////////// XML
    	 try {
         	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         	factory.setNamespaceAware(true);
         	XmlPullParser xpp = factory.newPullParser();
     		
     		// A null xmldoc, from extras lacking the key, throws here and lands in the catch.
     		xpp.setInput( new StringReader ( xmldoc ) );
     		int eventType = xpp.getEventType();
     		
     		xpathquery = xpathquery.replace("//","");
     		xpathquery = xpathquery.replace("/*","");
     		
     		String queryNames[] = xpathquery.split("/");
     		
     		for(int i=0; i<queryNames.length; i++)
    			Log.v(TAG,"SPLIT "+queryNames[i]);
    		
     		// check turns true once every name in queryNames has appeared as a start tag, in any
     		// order and at any nesting. The tag that completes the set becomes toClose, the
     		// container whose children are listed.
     		boolean check = false;
     		// tabcheck[i] records that queryNames[i] has been seen as a start tag; entries are
     		// never reset.
     		boolean tabcheck[] = new boolean[queryNames.length];

     		boolean hastext = false;
     		String text = "";
     		// Counts open tags below the container: a row is open at 1, its fields at 2, and 0
     		// follows a row's close.
     		Integer profondeur = 0;
     		String toClose="";
     		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
     		// getView reads the maps directly and never calls the superclass binding, so these
     		// arrays only feed the SimpleAdapter constructor.
     		String from[] = {"Name","Miniature","Other","HaveChild","ID"};
     		int to[] = {R.id.textView1,0,R.id.textView2};
     		// Starts as a placeholder; each row tag replaces it before its fields are stored.
     		HashMap<String,String> map = new HashMap<String, String>();
     		
     		while (eventType != XmlPullParser.END_DOCUMENT) {
	    		if(eventType == XmlPullParser.START_DOCUMENT) {
	    			// nothing to do at the start of the document
	    		} else if(eventType == XmlPullParser.START_TAG) {
	    			if(check == true)
		    		 {
		    			// Clearing hastext at each start means text only counts if it comes after
		    			// the latest opening tag.
		    			hastext = false;
		    			profondeur++;
		    			String balise = xpp.getName();
		    			// Direct children named name, date or miniature describe the container
		    			// itself and get no row; every other direct child begins a new map.
		    			if(profondeur == 1 && balise.equals("name") == false &&  balise.equals("date") == false && balise.equals("miniature") == false)
		    			{ 
		    				Log.v(TAG,"Creer map pour "+balise);
		    				map = new HashMap<String, String>();
		    			}
		    		 }
		    		 
		    		if(check == false)			    			
		    		{
		    			boolean all = true;
		    			// With guide and lieux, the check turns on at the first start tag that
		    			// completes the pair, whichever order they came in, and that tag becomes
		    			// the container.
		    			for (int i = 0; i < queryNames.length; i++) {
		    				if(queryNames[i].equals(xpp.getName()))
		    					tabcheck[i] = true;
		    						
		    				if(tabcheck[i] == false)
		    					all = false;
		    			}
		    			check = all;
		    			if(check == true)
		    			{
		    				Log.v(TAG,"DEBUT "+xpp.getName());
		    				toClose = xpp.getName();
		    			}
		    		}
		    		
	    		} else if(eventType == XmlPullParser.END_TAG) {
	    			if(check == true) {
	    				String name = xpp.getName();
		    			profondeur--;
		    			// After the decrement, 0 means a direct child of the container closed.
		    			// "name" sets the header, and any tag that started a row map finishes that
		    			// row, whose ID and extended query use the tag name.
		    			if(profondeur == 0 && name.equals("name")) {
		    				TextView t = (TextView)findViewById(R.id.textView1);
		    				t.setText(text);
		    				int length = text.length();
		    				if(length > 25)
		    					t.setTextSize(12);
		    			}
		    			if(profondeur == 0 && name.equals("name") == false && name.equals("date") == false && name.equals("miniature") == false) {
		    				Log.v(TAG,"Ajoute xpathquery "+xpathquery+"/"+name);
		    				// The row's query is the stripped query plus its tag, e.g.
		    				// "guide/lieux" and tag circuit1 give "guide/lieux/circuit1".
		    				map.put("xpathquery",xpathquery+"/"+name);
		    				map.put("ID",name);
		    				fillMaps.add(map);
		    			}
		    			
		    			// At depth 1 a field of the current row has just closed; text fields fill
		    			// Name, Miniature or Other, and a later Other replaces an earlier one.
		    			if(profondeur == 1 && name.equals("name") && hastext) {
		    				Log.v(TAG,"Ajoute Name "+text);
		    				map.put("Name", text);
		    			}
		    			else if(profondeur == 1 && name.equals("miniature") && hastext) {
		    				Log.v(TAG,"Ajoute Miniature "+text);
		    				map.put("Miniature",text);
		    			}
		    			else if(profondeur == 1  && hastext) {
		    				Log.v(TAG,"Ajoute Other Data "+text);
		    				map.put("Other", text);
		    			}
		    			// A field that closes with no text since the last tag counts as having
		    			// children, which marks the row for drill-down on click.
		    			if(profondeur == 1  && hastext == false) {
		    				Log.v(TAG,"Detecte des enfants");
		    				map.put("HaveChild", "1");
		    			}
		    				
		    			Log.v(TAG,"["+profondeur+"]"+name + " = " + text);
		      			// Checked at any depth, so the first end tag named like the container
		      			// stops parsing and later content is ignored.
		      			if(xpp.getName().equals(toClose))
		    			{
		      				Log.v(TAG,"FIN "+toClose); 
		    				break;
		    			}
		      			// Reset so an enclosing end tag does not reuse a child's text flag.
		      			hastext = false;
	    			}
	    		} else if(eventType == XmlPullParser.TEXT) {
	    			hastext = true;
	    			text = xpp.getText();
	    		}
     			eventType = xpp.next();
     		}
     		Log.v(TAG,"End document");
     		   		   		
     		ListView myListView = (ListView)findViewById(R.id.listView1);
     		// The same fillMaps list is also handed to the application object, which must be a
     		// Globals or the cast throws into the catch.
     		adapter = new myAdapter(this, fillMaps, R.layout.itemsimple, from, to ); 
     		myListView.setAdapter(adapter); 	
     		((Globals) getApplication()).setGlobalList(fillMaps);
     		
     		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        		public void onItemClick(AdapterView<?> a, View v, int position , long id){
        		Log.v(TAG,"CLICK");
    	       	// Rows are the HashMaps built above, so the cast holds.
    	       	HashMap<String,String> selection = (HashMap<String, String>) myListView.getItemAtPosition(position);
	        	String xpathquery = selection.get("xpathquery");

        		// IDs are tag names, so "circuit3" gives typePage "circuit" while the short "lieu"
        		// stays whole, since the cut is capped by the ID's length.
        		String idPage = selection.get("ID");
        		// A "circuit" prefix sends rows with children to RandoActivity.
        		String typePage = idPage.substring(0, Math.min(7, idPage.length()));
        		
        		// Rows store the literal "1" for HaveChild, and leaf rows lack the key, so get
        		// returns null for them.
        		if(selection.get("HaveChild") == "1") {
        			Log.v(TAG,"HAVECHILD");

        			if(typePage.equals("circuit"))
        			{
        				Intent intent = new Intent(listViewActivity.this, RandoActivity.class);
        				intent.putExtra("ID", idPage);
        				// RandoActivity gets fixed coordinates "49" and "0" as strings, along with
        				// the row's query and name.
        				intent.putExtra("lat", "49");
		        		intent.putExtra("lon", "0");
		        		intent.putExtra("xpathquery",xpathquery);
		        		intent.putExtra("title", selection.get("Name"));
		        		thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		startActivityForResult(intent, 1);	
        			}
        			else
        			{
        				// Reuses this activity's own intent, which still carries the xmldoc, so
        				// the new instance re-parses the same document with a query one level
        				// deeper.
        				thisIntent.putExtra("xpathquery",xpathquery);
    	        		thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        		startActivityForResult(getIntent(), 2);
        			}
        		}
        		else {     		
        			// Rows without children open PageActivity with only the row's ID.
        			Intent intent = new Intent(listViewActivity.this, PageActivity.class);
        			intent.putExtra("ID", idPage);
        			thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivityForResult(intent, 1);
        		}
        		}
        		});
     		
     		
     	} catch (Exception e) {
     		// Any failure above, including missing extras, a malformed document or a failed cast,
     		// shows this toast; the home button listener, set before the try, stays active.
     		Toast.makeText(this, "Données indisponibles", Toast.LENGTH_LONG).show();
     	}
	}

	/**
	 * Returns the object-valued entries of json ordered by key in String order, e.g. keys "b",
	 * "a", "10" give the values for "10", "a", "b"; entries whose value is not a JSONObject are
	 * printed and skipped, and null input returns null.
	 */
	public static List<JSONObject> listFromJsonSorted(JSONObject json) {
	    if (json != null) {
	        SortedMap<String, JSONObject> map = new TreeMap<String, JSONObject>();
	        for (Iterator<?> i = json.keys(); i.hasNext();) {
	            try {
	                String key = i.next().toString();
	                JSONObject j = json.getJSONObject(key);
	                map.put(key, j);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return new LinkedList<JSONObject>(map.values());
	    }
	    return null;
	}
	 /**
	  * Binds rows by hand instead of through SimpleAdapter's mapping, adjusting the layout per row
	  * and loading thumbnails.
	  */
	 private class myAdapter extends SimpleAdapter {

		 public myAdapter(Context context,
					List<? extends Map<String, ?>> data,
					int resource, String[] from, int[] to) {
				super(context, data, resource, from, to);
		
			}

				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses a recycled row view when the ListView offers one; otherwise inflates
					// itemsimple without a parent.
					View v = convertView;
			        if(v == null){
			        	v = getLayoutInflater().inflate(R.layout.itemsimple, null);
			        }
			        	
			        HashMap<String,Object> data = (HashMap<String,Object>) getItem(position);
			                
			        TextView nameTextView = (TextView)v.findViewById(R.id.textView1);
			        TextView otherTextView = (TextView)v.findViewById(R.id.textView2);
			        String nameString = (String)data.get("Name");
			        nameTextView.setText(nameString);
			        String otherString = (String)data.get("Other");
			        if(otherString != null)
			        {
			        	// A reused row view may come from a row that hid this text and resized the name.
			        	otherTextView.setText(otherString);
			        	otherTextView.setVisibility(View.VISIBLE);
			        	nameTextView.setTextSize(16);
			        	nameTextView.setPadding(0, 0, 0, 0);
			        }
			        else
			        {
			        	// Rows without Other hide the second line and show a larger, padded name;
			        	// names over 30 characters drop to size 15, e.g. one of 31 characters.
			        	otherTextView.setVisibility(View.GONE);
			        	nameTextView.setTextSize(20);
			        	nameTextView.setPadding(2, 15, 1, 15);
			        	if(nameString.length() > 30)
			        	{
			        		nameTextView.setTextSize(15);
			        		nameTextView.setPadding(2, 20, 3, 20);
			        	}
			        }
			        String miniatureString = (String)data.get("Miniature");
			        ImageView image = (ImageView)v.findViewById(R.id.imageView2);
			        if(miniatureString != null)
			        {
			        	image.setVisibility(View.VISIBLE);
			        	// Clearing the drawable stops a recycled view from showing the previous
			        	// row's picture; the tag then holds this row's miniature string.
			        	image.setImageDrawable(null);
			        	image.setTag(miniatureString);
			        	 // Each call starts a new task, so rows scrolled back into view or rebound
			        	 // by notifyDataSetChanged download again, and every task joins
			        	 // lauchedTasks.
			        	 DownloadImagesTask task = new DownloadImagesTask(activity, image, 80, 60,false);
			        	 Log.v(TAG, "Execute Task "+image.getTag());
			        	 task.iv = image;
			        	 task.execute(image);
			        	 lauchedTasks.add(task);
			        }
			        else
			        {
			        	image.setVisibility(View.GONE);
			        }
					return v;

				}
			}
	    @Override
		public void onResume()

		{
			  super.onResume();
			  if(lauchedTasks != null)
			  {
				  for (int i = 0; i < lauchedTasks.size(); i++) {
					  DownloadImagesTask task = lauchedTasks.get(i);
					  if(task != null )
					  {
						  // AsyncTask has only PENDING, RUNNING and FINISHED, so this re-runs only
						  // tasks still pending; a task can be executed just once.
						  if(task.getStatus() != AsyncTask.Status.FINISHED && task.getStatus() != AsyncTask.Status.RUNNING)
						  {
							  if(task.iv != null)
								  task.execute(task.iv);
						  }
					  }
				  }
			  }
			  
			  // Rebinding the visible rows runs getView again, which starts new downloads for
			  // thumbnails, including ones cancelled in onPause.
			  if(adapter != null)
				  adapter.notifyDataSetChanged();
		  }
	    
	    @Override
		public void onPause()

		{
			  super.onPause();
			  if(lauchedTasks != null)
			  {
				  for (int i = 0; i < lauchedTasks.size(); i++) {
					  DownloadImagesTask task = lauchedTasks.get(i);
					  // Unfinished tasks are cancelled with interruption allowed; the running flag
					  // is cleared on every task, finished ones too.
					  if(task.getStatus() != AsyncTask.Status.FINISHED)
						  task.cancel(true);
					  task.running = false;
				  }
			  }
		  }

}
