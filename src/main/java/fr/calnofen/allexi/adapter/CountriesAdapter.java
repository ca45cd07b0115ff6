/*
 * Supplies a list of CountriesModel entries to an AdapterView. Each row shows the name, a flag
 * image and the dial code. getView recycles rows through a Cell holder stored as the view tag. The
 * flag is found by building a mipmap field name from the entry's number and resolving it by
 * reflection against R.mipmap.
 */
package fr.calnofen.allexi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.model.CountriesModel;
import fr.calnofen.allexi.utils.Utils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class CountriesAdapter extends BaseAdapter {
	private final List<CountriesModel> countries;
	private final LayoutInflater inflater;

	static class Cell {
		TextView textView;
		TextView codeView;
		ImageView imageView;
	}
	
	/**
	 * Reads the static int field of that name from R.mipmap. Any exception, such as a name with no
	 * matching field, returns -1.
	 */
	private int getResId(String resName) {
	    try {
	        Field idField = R.mipmap.class.getField(resName);
	        return idField.getInt(null);
	    } catch (Exception e) {
	        return -1;
	    }
	}

    public CountriesAdapter(Context context, List<CountriesModel> countries) {
        	this.countries = countries;
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	    	Cell cell;
	    	CountriesModel model = countries.get(position);
	 
	    	// Only a fresh row is inflated and searched for its three child views. A recycled row
	    	// gets its holder back from the tag.
	    	if (convertView == null) {
	    		cell = new Cell();
	    		convertView = inflater.inflate(R.layout.row_countries, null);
	    		
	    		cell.textView = convertView.findViewById(R.id.country_name);
	    		cell.codeView = convertView.findViewById(R.id.country_code);
	    		cell.imageView = convertView.findViewById(R.id.country_image);
	    		
	    		convertView.setTag(cell);
	    	} else {
	    		cell = (Cell) convertView.getTag();
	    	}
	 
	    	cell.textView.setText(model.getName());
	    	try {
	    	    // A number of "DE", for example, becomes flag_de, lower-cased with the device
	    	    // locale. A null number or a failed image lookup is caught and logged, and the row
	    	    // is kept.
	    	    String image = "flag_"+model.getNumber().toLowerCase(Locale.getDefault());
	    	    cell.imageView.setImageResource(getResId(image));
	    	} catch(Exception e) {
	    	    Utils.INSTANCE.loge("CountriesAdapter", "Erreur : "+e.getMessage());
	    	}
	    	// Set after the flag block, so the dial code is still shown when the flag lookup
	    	// threw.
	    	cell.codeView.setText(model.getDialCode());

	    	return convertView;
    }
}
