/*
 * Shows one widget image: the constructor inflates the layout and finds the image view, and
 * bindWidget loads the WidgetInfo's image URL into it with the default image options.
 */
package melnevex.libv3.ui.feature.shopitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.libv3.ImageOptions;
import melnevex.libv3.ResourceIds.LayoutIds;
import melnevex.libv3.ResourceIds.ViewIds;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.BaseItemView;

public class WidgetImageView extends BaseItemView<WidgetInfo> {
	
	private ImageView imageView;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = ImageOptions.getDefaultOptions();
	
	public WidgetImageView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.WIDGET_IMAGE_LAYOUT, this, true);
		initViews();
	}

	@Override
	protected void initViews() {
		imageView = (ImageView)findViewById(ViewIds.COVER_IMAGE);
	}
	
	public void bindWidget(WidgetInfo info) {
		// Cancels any load still running for an earlier widget and clears the bitmap, so a reused
		// view neither keeps the old image nor receives it after the new one.
		imageLoader.cancelDisplayTask(imageView);
		imageView.setImageBitmap(null);
		imageLoader.displayImage(info.getImageUrl(), imageView, displayOptions);
	}

}
