/*
 * Binds a list of items to cards that each show a plain-text heading and an HTML body in a
 * WebView. Binding strips font-family and font-face declarations from the HTML and sets the
 * WebView's text zoom from a stored font-size preference, so every card uses the sans-serif face
 * at the chosen size. The list passed to the constructor is the one shown, and getData returns
 * that same list.
 */
package com.belledor.dictaide.helper.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belledor.dictaide.R;

import java.util.List;

public class RecyclerAdapterExp extends RecyclerView.Adapter<RecyclerAdapterExp.ViewHolder> {
	Context context;
    private List<RecyclerItem> data;
    private int lastPosition = -1;
    
	public RecyclerAdapterExp(Context context, List<RecyclerItem> data) {
		this.context = context;
        this.data = data;
	}
	
	@Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
	
    @Override
    public int getItemCount() {
        return data.size();
    }
    
    public List<RecyclerItem> getData() {
    	return data;
    }
      
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
 
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    	final RecyclerItem item = data.get(position);
    	
    	holder.item1.setText(item.item1);
        
        // Each regex removes a declaration up to its first semicolon, case-insensitively, e.g.
        // 'font-family:Arial; color:red' becomes ' color:red'; a declaration with no trailing
        // semicolon stays.
        String html = item.item2.replaceAll("(?i)" + "FONT-FAMILY:.*?;", "").replaceAll("(?i)" + "FONT-FACE:.*?;", "");
        holder.item2.getSettings().setTextZoom(font());
        // The charset in the MIME type tells the WebView to decode the body as UTF-8.
        holder.item2.loadData(html, "text/html;charset=utf-8", "utf-8");
    }
 
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_exp, viewGroup, false);
        
        return new ViewHolder(itemView);
    }
    
    /**
     * Sets up each card's WebView once, when the holder is created, so binding only sets the zoom
     * and the content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
    	CardView cardView;
        TextView item1;
        WebView item2;
        
        public ViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_exp);
            item1 = view.findViewById(R.id.item1);
            item2 = view.findViewById(R.id.item2);
            item2.setBackgroundColor(Color.TRANSPARENT);
            item2.setHorizontalScrollBarEnabled(false);
            item2.setVerticalScrollBarEnabled(false);
            item2.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            // Returning true for every link keeps the WebView from navigating away from the card's
            // content.
            item2.setWebViewClient(new WebViewClient() {
            	@SuppressWarnings("deprecation")
			    @Override
            	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		return true;
            	}
            });
            WebSettings settings = item2.getSettings();
            // Content that asks for a serif font is drawn in sans-serif instead.
            settings.setSerifFontFamily("sans-serif");
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setJavaScriptEnabled(true);
        }
    }
    
	private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, 
            android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
        
    /**
     * Maps the valFont setting 1 to 10 onto text-zoom percentages in steps of 2 from 86, so the
     * default 5 gives 94 and 10 gives 104; any other value yields 0.
     */
    private int font() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int valFont = settings.getInt("valFont", 5);
        int font_size = 0;
        switch (valFont) {
        case 1:
				font_size = 86;
			break;
        case 2:
				font_size = 88;
			break;
        case 3:
				font_size = 90;
			break;
        case 4:
				font_size = 92;
			break;
        case 5:
				font_size = 94;
			break;
        case 6:
				font_size = 96;
			break;
        case 7:
				font_size = 98;
			break;
        case 8:
				font_size = 100;
			break;
        case 9:
				font_size = 102;
			break;
        case 10:
				font_size = 104;
			break;
        }
		return font_size;
	}
}
