/*
 * Supplies banner pages to a ViewPager from a list of string maps. Each page is an inflated image
 * view that Picasso fills from url_banner, and tapping it opens url_link in WebActivity.
 * instantiateItem returns the page view itself as the page key, so destroyItem can remove it by a
 * cast and isViewFromObject can match it by identity.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk26685c8.R;
import id.weldelin.kbk26685c8.WebActivity;

import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

public class BannerAdapter extends PagerAdapter {

  public ArrayList<HashMap<String, String>> items;
  public Context context;

  public BannerAdapter(ArrayList<HashMap<String, String>> items,
                       Context context) {
    this.items = items;
    this.context = context;
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    // The page count follows the list size, so the pager shows changes to items only after it is
    // told the data changed.
    return items.size();
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, final int position) {

    HashMap<String, String> item = items.get(position);

    final View viewLayout = LayoutInflater.from(context).inflate(R.layout.banner_item, null);

    // Read once per page and captured by the click listener, so the link is fixed when the page is
    // built.
    final String link = item.get("url_link");

    GifImageView imageBanner = viewLayout.findViewById(R.id.bannerImage);

    // Without url_banner the page shows no image but still gets the click listener below.
    if (item.containsKey("url_banner")) {

      // the file extension is computed but not used
      String filename = item.get("url_banner");
      filename = filename.substring(filename.lastIndexOf("."));

      RequestCreator createImage = Picasso.get().load(item.get("url_banner"));
      // fit() waits until the view is measured and resizes the image to its bounds, and
      // centerInside keeps the whole image visible within them.
      createImage.fit();
      createImage.centerInside();
      createImage.into(imageBanner);
    }

    imageBanner.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any link containing "http" opens in WebActivity; a banner without a link opens nothing.
        if (link != null && (link.contains("http") || link.contains("https"))) {
          Intent intent = new Intent(context, WebActivity.class);
          intent.putExtra("url", link);
          context.startActivity(intent);
        }
      }
    });

    // The view is added to the container before it is returned, because the pager only shows views
    // its container holds.
    container.addView(viewLayout);
    return viewLayout;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return view ==  object;
  }

}
