/*
 * Binds ExtensionGroupDetail items to list rows built from a layout resource passed to the
 * constructor. getView either reuses the recycled view or inflates a new one, then caches its
 * title text, description text and icon in a ViewHolder stored as the view's tag. It then fills
 * the title, shows the item's URL as the description and picks an icon by the item's MIME type.
 * Because rows are recycled, any field that is written only under a condition keeps the previous
 * item's value: a null title, null URL or unknown MIME type leaves the old text or icon in place.
 */
package tr.com.elrelix.etkinlik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.ExtensionGroupDetail;
import tr.com.zalviro.R;

public final class AdapterExtensionGroupDetail extends ArrayAdapter< ExtensionGroupDetail >
{
	/**
	 * Referencing the alchemyApplication
	 */
	private final AlchemyApplication alchemy;
	/**
	 * Layout inflated for each new row; super receives 0 because getView does its own inflation.
	 */
	private final int newsItemLayoutResource;
	private List< ExtensionGroupDetail > listExtensionGroupDetail;

	public AdapterExtensionGroupDetail( Context context, int newsItemLayoutResource, List< ExtensionGroupDetail > listExtensionGroupDetail )
	{
		super( context, 0, listExtensionGroupDetail );
		this.alchemy = (AlchemyApplication) context.getApplicationContext();
		this.newsItemLayoutResource = newsItemLayoutResource;
		this.listExtensionGroupDetail = listExtensionGroupDetail;
	}

	/**
	 * Bind view items.
	 */
	@Override
	public View getView( int position, View convertView,ViewGroup parent )
	{
		View workingView = getWorkingView( convertView );
		ViewHolder viewHolder = getViewHolder( workingView );

		ExtensionGroupDetail listExtensionGroupDetail = getItem( position );

		String title = listExtensionGroupDetail.getTitle( );
		// The second text line shows the item's URL, not a separate description field.
		String description = listExtensionGroupDetail.getUrl( );
		String mimeType = listExtensionGroupDetail.getMimeType( );

		if( title != null )
		{
			viewHolder.textViewRowExtensionGroupDetailTitle.setText( title );
		}
		
		if( description != null )
		{
			// Web links hide the second line; every other type shows it and sets the URL as its
			// text.
			if( "application/vnd.alchemy.link.web".equals( mimeType ) )
			{
				viewHolder.textViewRowExtensionGroupDetail.setVisibility( View.GONE );
			}
			else
			{
				viewHolder.textViewRowExtensionGroupDetail.setVisibility( View.VISIBLE );
				viewHolder.textViewRowExtensionGroupDetail.setText( description );
			}
		}
		
		if( mimeType != null )
		{
			if( mimeType.equals( "application/vnd.alchemy.link.tel" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.profil_telefon_64 );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.mailto" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.profil_mail_64 );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.whatsapp" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.emoji_1f4de );
				// WhatsApp and fax rows overwrite the title set above with a prefix plus the URL,
				// so this must stay after the title step.
				viewHolder.textViewRowExtensionGroupDetailTitle.setText( "WhatsApp: " + listExtensionGroupDetail.getUrl( ) );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.web" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.profil_link_64 );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.android" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( android.R.drawable.ic_menu_share );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.ios" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.emoji_1f4f1 );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.map" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.profil_konum_64 );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.fax" ) )
			{	
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.emoji_1f4e0 );
				viewHolder.textViewRowExtensionGroupDetailTitle.setText( "Fax: " + listExtensionGroupDetail.getUrl( ) );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.windowsphone" ) )
			{	
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.emoji_1f4df );
			}
			else if( mimeType.equals( "application/vnd.alchemy.link.skype" ) )
			{
				viewHolder.imageViewRowExtensionGroupDetail.setImageResource( R.drawable.emoji_1f3a6 );
			}
		}

		return workingView;
	}

	private View getWorkingView( View convertView )
	{
		View workingView = null;

		if( null == convertView )
		{
			final Context context = getContext( );
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );

			// Inflating with a null parent means the layout's root layout_ attributes are not
			// applied against the list.
			workingView = inflater.inflate( newsItemLayoutResource, null );
		}
		else
		{
			workingView = convertView;
		}

		return workingView;
	}

	private ViewHolder getViewHolder( View workingView )
	{
		Object tag = workingView.getTag( );
		ViewHolder viewHolder = null;

		// A view without a ViewHolder tag has its children looked up once; later binds of the same
		// recycled view read them from the tag instead of calling findViewById again.
		if( null == tag || !( tag instanceof ViewHolder ) )
		{
			viewHolder = new ViewHolder( );

			viewHolder.textViewRowExtensionGroupDetailTitle = ( TextView ) workingView.findViewById( R.id.textViewRowExtensionGroupDetailTitle );
			viewHolder.textViewRowExtensionGroupDetail = ( TextView ) workingView.findViewById( R.id.textViewRowExtensionGroupDetail );
			viewHolder.imageViewRowExtensionGroupDetail = (ImageView ) workingView.findViewById( R.id.imageViewRowExtensionGroupDetail );

			workingView.setTag( viewHolder );
		}
		else
		{
			viewHolder = ( ViewHolder ) tag;
		}

		return viewHolder;
	}

	/**
	 * Holds the three child views of one row so rebinding skips the view lookups.
	 */
	private static class ViewHolder
	{
		public TextView textViewRowExtensionGroupDetailTitle;
		public TextView textViewRowExtensionGroupDetail;
		public ImageView imageViewRowExtensionGroupDetail;
	}
}
