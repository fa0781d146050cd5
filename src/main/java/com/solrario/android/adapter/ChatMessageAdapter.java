/*
 * Renders chat messages as left or right bubbles, with status (time, new, read count, upload
 * progress, failure alert) and a body chosen by send mode. A message whose caption starts with the
 * audiobook marker is shown as an album card. Its cover is fetched on a background thread, cached
 * by URL and stored on the item, and the thread then reports to a Handler. The Handler counts
 * finished loads and schedules one delayed notifyDataSetChanged, so the list redraws with the
 * covers. Clicks on a bubble go to the listeners set through the two setters, with the row's
 * position.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.model.MessageItem;
import com.solrario.android.sqlite.model.ChatMessage;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ChatMessageAdapter extends BaseAdapter implements View.OnClickListener{
	/**
	 * Posted by a loader thread after it stores one cover. updateAlbumImage counts it.
	 */
	private static final int MSG_UPDATE_ALBUM_IMAGE = 0;
	/**
	 * Delayed refresh of the whole list. Any pending copy is removed before posting, so a burst of
	 * loads gives one redraw.
	 */
	private static final int MSG_NOTIFY_DATA_CHANGED = 1;
	
	private Context mContext;
	private volatile ArrayList<MessageItem> mItems;
	/**
	 * Covers stored by loader threads, compared with covers the Handler has seen. Both counts
	 * reset to zero when they meet.
	 */
	private volatile int mLoadedImageCount = 0;
	private volatile int mUpdateImageCount = 0;

	private Crouton infiniteCrouton = null;
	
	// 對話視窗項目點擊事件
	private AdapterView.OnItemClickListener onItemClickListener = null;
	private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
	
	/**
	 * Created with the default constructor, so it is bound to the looper of the thread that builds
	 * the adapter. Loader threads post to it instead of notifying the list themselves.
	 */
	private ImageLoaderHandler mImageLoaderHandler = new ImageLoaderHandler();
	/**
	 * Cover cache keyed by the full image URL and shared by all loader threads. Access goes
	 * through the synchronized saveAlbumImage and getAlbumImage.
	 */
	private HashMap<String, Drawable> mAlbumAImageHashMap = new HashMap<String, Drawable>();
	
	/**
	 * Installed on a bubble only when an item click listener exists. The bubble's tag is its
	 * ViewHolder, whose position is passed as both position and id.
	 */
	private View.OnClickListener mChatViewOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Object view = v.getTag();

			if(view != null && view instanceof ViewHolder)
			{
				ViewHolder holder = (ViewHolder) view;
				onItemClickListener.onItemClick(null, v, holder.position, holder.position);
			}
		}
	};
	
	private View.OnLongClickListener mChatViewOnLongClickListener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
			Object view = v.getTag();
			
			if(view != null && view instanceof ViewHolder && onItemLongClickListener != null)
			{
				ViewHolder holder = (ViewHolder) view;
				onItemLongClickListener.onItemLongClick(null, v, holder.position, holder.position);
			}
			
			// Returns false, so the long press is not reported as consumed.
			return false;
	    }
	};

	public ChatMessageAdapter(Context c, ArrayList<MessageItem> items)
	{
		this.mContext = c;
		this.mItems = items;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		onItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
	{
		onItemLongClickListener = listener;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		long handledSize = mItems.get(position).getHandledsize();
		long fileSize = mItems.get(position).getFilesize();
		int type = mItems.get(position).getSendMode();
		int status = mItems.get(position).getReceived();
		int read = mItems.get(position).getRead();
		int played = mItems.get(position).getPlayed();
		boolean left = mItems.get(position).getLeft();
		boolean group = mItems.get(position).isGroup();
		String jid = mItems.get(position).getJid();
		String name = mItems.get(position).getName();
		String photo = mItems.get(position).getPhoto();
		String text = mItems.get(position).getCaption();
		Drawable albumDrawable = mItems.get(position).getmAlbumDrawable();
		int captionStart = 0;
		
		// Audiobook messages are always shown as SEND_MODE_AUDIOBOOK, whatever their send mode.
		if(text.startsWith("*remote-audiobook"))
		{
			// audiobook album url
			String _ary[] = text.split(" ");
			int _size = _ary.length;
			int end = _size - 1;
			String amazonURL = mItems.get(position).getURL();

			// Example: "*remote-audiobook Hello album/7" splits into three tokens. The last one
			// contains "album/", so it becomes the URL and text is cut to "*remote-audiobook Hello
			// ". The caption after the 17-character marker is then " Hello ". Without such a
			// token, the item's own URL is used and all text after the marker is the caption.
			if(_size > 1 && _ary[end].contains("album/"))
			{
				amazonURL = _ary[end];
				text = text.split(Pattern.quote(amazonURL))[0];
			}
			
			// The marker overrides the item's stored send mode, so the switch below draws an album
			// card.
			type = ChatMessage.SEND_MODE_AUDIOBOOK;
			// skip the "*remote-audiobook" prefix
			captionStart = 17;
			
			// A cover is requested only while the item has none; until one is stored, the bundled
			// song icon is shown. Each bind before a load finishes starts another thread.
			if(albumDrawable == null)
			{
				albumDrawable = mContext.getResources().getDrawable(R.drawable.dialog_iconsong);
				
				String SERVER_IMAGE_PREFIX = "http://" + D.SERVER_IP + "/";
				
				// Relative paths get the server prefix. A URL that already holds the prefix or the
				// chat server host is left as is.
				if(!amazonURL.contains(SERVER_IMAGE_PREFIX) && !amazonURL.contains("xmpp.chatserver.example") )
				{
					amazonURL = SERVER_IMAGE_PREFIX + amazonURL;
				}
				
				Thread t = new Thread(new ImageLoaderRunnable(amazonURL, position));
				t.start();
			}
		}
		
		String msg = text.substring(captionStart);
		
		String timeDate = mItems.get(position).getDatetime();

		// Keeps the hours and minutes. For "day 09:05:00" the space is at 3 and the first colon at
		// 6, so startPos 4 and endPos 9 give "09:05". With no space, startPos becomes 0 and the
		// full string is kept.
		int startPos = timeDate.indexOf(" ");
		int endPos = timeDate.indexOf(":");
		
		startPos += 1;
		endPos += 3;

		if(startPos > 0 && startPos < endPos)
		{
			timeDate = timeDate.substring(startPos, endPos);
		}

		RelativeLayout chatView = null;
		ImageView imageViewPhoto = null;
		ImageView imageViewChatPlay = null;
		ImageView imageViewPlay = null;
		ImageView imageViewAlert = null;
		TextView textViewName = null;
		ImageView imageViewAlbum = null;
		TextView textViewMsg = null;
		TextView textViewRead = null;
		TextView textViewTime = null;
		ProgressView progress = null;
		
		// A fresh layout is inflated on every call, chosen by the left flag. The view passed in is
		// not reused, so no state from another row carries over.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(left)
		{
			view = inflater.inflate(R.layout.chat_left_item, null);
		}
		else
		{
			view = inflater.inflate(R.layout.chat_right_item, null);
		}

		chatView = (RelativeLayout) view.findViewById(R.id.chat);
		imageViewPhoto = (ImageView) view.findViewById(R.id.image);
		imageViewChatPlay = (ImageView) view.findViewById(R.id.voice_msg);
		imageViewPlay = (ImageView) view.findViewById(R.id.play);
		imageViewAlert = (ImageView) view.findViewById(R.id.alert);
		textViewName = (TextView) view.findViewById(R.id.name);
		imageViewAlbum = (ImageView) view.findViewById(R.id.album);
		textViewMsg = (TextView) view.findViewById(R.id.text_msg);
		textViewRead = (TextView) view.findViewById(R.id.read);
		textViewTime = (TextView) view.findViewById(R.id.time);
		progress = (ProgressView) view.findViewById(R.id.progress);

		ViewHolder viewHolder = new ViewHolder(chatView, imageViewPhoto, 
											   imageViewChatPlay, imageViewPlay,
											   imageViewAlert, textViewName, 
											   imageViewAlbum, textViewMsg,
											   textViewRead, textViewTime, 
											   progress, position);
		
		// Bubble width starts from the list's current width, and album cards also give up the
		// cover's width.
		int chatWirdth = parent.getWidth();
		
		if(ChatMessage.SEND_MODE_AUDIOBOOK == type)
		{
			chatWirdth -= (int) mContext.getResources().getDimension(R.dimen.chat_album_image_width);
		}
		
		checkChatMessageMaxWidth(chatWirdth, viewHolder);
		view.setTag(viewHolder);
		
		// Click handling moves from the row to the bubble: the row is made non-clickable, and the
		// bubble gets both listeners with its holder as tag.
		if(onItemClickListener != null)
		{
			viewHolder.mImageViewChatBg.setTag(viewHolder);
			viewHolder.mImageViewChatBg.setClickable(true);

			view.setClickable(false);
			
			viewHolder.mImageViewChatBg.setOnClickListener(mChatViewOnClickListener);
			viewHolder.mImageViewChatBg.setOnLongClickListener(mChatViewOnLongClickListener);
		}

		// Without a photo, JIDs starting with "toy" get one bundled icon and all others the user
		// icon.
		Bitmap bitmap = Utilities.getCircleImage(photo);
		
		if(bitmap == null)
		{
			if(jid.startsWith("toy"))
				viewHolder.mImageViewPhoto.setImageResource(R.drawable.dficon_modo);
			else viewHolder.mImageViewPhoto.setImageResource(R.drawable.dficon_user);
		}
		else viewHolder.mImageViewPhoto.setImageBitmap(bitmap);

		viewHolder.mTextViewName.setText(name);

		if(left)
		{
			// 左邊
			if(status == ChatMessage.HANDLE_RECEIVING)
			{
				// An incoming message that is still being received shows no time.
				viewHolder.mTextViewTime.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.mTextViewTime.setText(timeDate);
				viewHolder.mTextViewTime.setVisibility(View.VISIBLE);
			}
			
			// "New" is shown only for unplayed audio (voice and MP3). Text and album messages
			// never show it.
			if(played == 0 && ChatMessage.SEND_MODE_TEXT != type && ChatMessage.SEND_MODE_AUDIOBOOK != type)
			{
				// 尚未播放
				viewHolder.mTextViewRead.setText(mContext.getString(R.string.msg_status_new));
				viewHolder.mTextViewRead.setTextColor(mContext.getResources().getColor(R.color.app_main));
				viewHolder.mTextViewRead.setVisibility(View.VISIBLE);
			}
			else
			{
				// 已經播放
				viewHolder.mTextViewRead.setVisibility(View.GONE);
			}
			
			viewHolder.mImageViewChatBg.setBackgroundResource(R.drawable.chat_u_selector);
		}
		else
		{
			// 右邊
			if(status == ChatMessage.HANDLE_RECEIVING)
			{
				// 上傳中
				if(ChatMessage.SEND_MODE_VOICE == type || ChatMessage.SEND_MODE_MP3 == type)
				{
					// Upload progress uses the file size as its maximum and the handled bytes as
					// its current value, both narrowed to int.
					viewHolder.mProgress.setProgressMax((int) fileSize);
					viewHolder.mProgress.setProgress((int) handledSize);
					viewHolder.mProgress.setProgressType(R.id.progress_horizontal_chat);
					viewHolder.mProgress.setVisibility(View.VISIBLE);
				}
				
				viewHolder.mTextViewTime.setVisibility(View.GONE);
				viewHolder.mTextViewRead.setVisibility(View.GONE);
				viewHolder.mImageViewAlert.setVisibility(View.GONE);
			}
			else if(status == ChatMessage.HANDLE_RECEIVED)
			{
				// 已上傳
				viewHolder.mProgress.setVisibility(View.GONE);
				
				viewHolder.mTextViewTime.setText(timeDate);
				viewHolder.mTextViewTime.setVisibility(View.VISIBLE);
				
				// The read count is written as text only in group chats; for example, 3 readers
				// gives the read-by string followed by "3". In one-to-one chats, the read view is
				// shown with whatever text it already holds.
				if(read > 0)
				{
					if(group)
					{
						String str_read = mContext.getString(R.string.msg_status_read_by) + read;
		        		viewHolder.mTextViewRead.setText(str_read);
					}
					
					viewHolder.mTextViewRead.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.mTextViewRead.setVisibility(View.GONE);
				}
				
				viewHolder.mImageViewAlert.setVisibility(View.GONE);
			}
			else
			{
				// 傳送失敗
				viewHolder.mProgress.setVisibility(View.GONE);
				// Any status other than receiving or received counts as a failed send, so only the
				// alert is shown.
				viewHolder.mTextViewTime.setVisibility(View.GONE);
				viewHolder.mTextViewRead.setVisibility(View.GONE);
				viewHolder.mImageViewAlert.setVisibility(View.VISIBLE);
			}
			
			viewHolder.mImageViewChatBg.setBackgroundResource(R.drawable.chat_me_selector);
		}

		// A send mode outside these four leaves the body views as the layout defines them.
		switch(type)
		{
		case ChatMessage.SEND_MODE_VOICE:
			// 音墊項目
			viewHolder.mImageViewChatMsg.setImageResource(R.drawable.dialog_play_tape);
			viewHolder.mImageViewPlay.setVisibility(View.VISIBLE);
			viewHolder.mTextViewMsg.setVisibility(View.GONE);
			break;
		case ChatMessage.SEND_MODE_MP3:
			// 音檔項目
			viewHolder.mImageViewChatMsg.setImageResource(R.drawable.dialog_play_disk);
			viewHolder.mImageViewPlay.setVisibility(View.VISIBLE);
			viewHolder.mTextViewMsg.setVisibility(View.GONE);
			break;
		case ChatMessage.SEND_MODE_TEXT:
			// 文字訊息
			viewHolder.mImageViewChatMsg.setVisibility(View.GONE);
			viewHolder.mImageViewPlay.setVisibility(View.GONE);
			viewHolder.mTextViewMsg.setText(msg);
			break;
		case ChatMessage.SEND_MODE_AUDIOBOOK:
			// 有声書圖片訊息
			viewHolder.mImageViewChatMsg.setVisibility(View.GONE);
			viewHolder.mImageViewPlay.setVisibility(View.GONE);
			viewHolder.mTextViewMsg.setText(msg);
			viewHolder.mImageViewAlbum.setVisibility(View.VISIBLE);
			// albumDrawable is either the item's stored cover or the bundled song icon set above.
			viewHolder.mImageViewAlbum.setImageDrawable(albumDrawable);
			break;
		}

		return view;
	}
	
	/**
	 * Caps the text width so the bubble fits beside the photo and arrow: max = width − (photo +
	 * arrow + 4 × interval). For example, 720 with photo 100, arrow 20 and interval 10 gives 720 −
	 * 160 = 560.
	 */
	private void checkChatMessageMaxWidth(int chatWindowWidth, ViewHolder holder)
	{
		Resources res = mContext.getResources();
		int imgWidth = (int) res.getDimension(R.dimen.contact_image_width);
		int interval = (int) res.getDimension(R.dimen.contact_interval_horizontal);
		int arrowWidth = (int) res.getDimension(R.dimen.chat_tip_width);
		int padding = interval * 4;
		int maxWidth = chatWindowWidth - (imgWidth + arrowWidth + padding);
		holder.mTextViewMsg.setMaxWidth(maxWidth);
	}
	
	/**
	 * Dismisses the indefinite crouton if one is held and clears the field.
	 */
	@Override
	public void onClick(View view)
	{
		view.getId();
		
		if(infiniteCrouton != null)
		{
			Crouton.hide(infiniteCrouton);
			infiniteCrouton = null;
		}
	}
	
	/**
	 * Runs on its own thread and posts an update message only when a cover was stored.
	 */
	private class ImageLoaderRunnable implements Runnable
	{
		private String mImagePath = "";
		private int mItemIndex = 0;
		
		private ImageLoaderRunnable(String imagePath, int itemIndex)
		{
			mImagePath = imagePath;
			mItemIndex = itemIndex;
		}
		
		@Override
		public void run() {
			boolean isSuccess = loadImage(mImagePath, mItemIndex);
			
			if(isSuccess)
			{
				mImageLoaderHandler.sendEmptyMessage(MSG_UPDATE_ALBUM_IMAGE);
			}
		}
	}
	
	/**
	 * Takes the cover from the cache, or downloads it, crops it to a circle and caches it under
	 * the URL, then stores it on the item at itemIndex. Returns false for a null or empty list or
	 * a failed download; no message is posted then, and the counts stay unchanged.
	 */
	private boolean loadImage(String imagePath, int itemIndex)
	{
		if(mItems == null)
		{
			return false;
		}
		
		int itemSize = mItems.size();
		
		if(itemSize <= 0)
		{
			return false;
		}
		
		Drawable drawable = getAlbumImage(imagePath);
		
		// Cache hit: another row with the same URL already downloaded this cover.
		if(drawable != null)
		{
			// 已經下載過圖片
			MessageItem item = mItems.get(itemIndex);
			item.setAlbumDrawable(drawable);
			mItems.set(itemIndex, item);
			
			// Incremented under the adapter lock that updateAlbumImage also holds, so the count
			// cannot change between its compare and its reset.
			synchronized(this)
			{
				mLoadedImageCount++;
			}
			
			return true;
		}
		
		Bitmap bitmap = Utilities.getImageByUrl(imagePath);
		bitmap = Utilities.getCircleImage(bitmap);
		
		if(bitmap == null)
		{
			// 下載圖片失敗
			return false;
		}
		
		drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		
		saveAlbumImage(imagePath, drawable);
		MessageItem item = mItems.get(itemIndex);
		item.setAlbumDrawable(drawable);
		mItems.set(itemIndex, item);
		
		synchronized(this)
		{
			mLoadedImageCount++;
		}
		
		return true;
	}
	
	/**
	 * Runs on the Handler thread for each posted update. Example: three loads finish, so loaded is
	 * 3; the third message makes updated 3, both reset, and one refresh is queued 800 ms later. If
	 * a fourth load finishes first, updated stops at 3 against 4 until the fourth message arrives.
	 */
	private synchronized void updateAlbumImage()
	{
		mUpdateImageCount++;
		
		if(mUpdateImageCount != mLoadedImageCount)
		{
			return;
		}

		mLoadedImageCount = 0;
		mUpdateImageCount = 0;
		mImageLoaderHandler.removeMessages(MSG_NOTIFY_DATA_CHANGED);
		mImageLoaderHandler.sendEmptyMessageDelayed(MSG_NOTIFY_DATA_CHANGED, 800);
	}
	
	private synchronized void saveAlbumImage(String imagePath, Drawable drawable)
	{
		mAlbumAImageHashMap.put(imagePath, drawable);
	}
	
	private synchronized Drawable getAlbumImage(String imagePath)
	{
		return mAlbumAImageHashMap.get(imagePath);
	}

	/**
	 * Dispatches the two message codes: count one finished load, or refresh the list.
	 */
	private class ImageLoaderHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{
			case MSG_UPDATE_ALBUM_IMAGE:
				updateAlbumImage();
				break;
			case MSG_NOTIFY_DATA_CHANGED:
				notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Holds a row's views and its position. It is stored as the tag of both the row and its
	 * bubble.
	 */
	private class ViewHolder
	{
		private RelativeLayout mImageViewChatBg = null;
		private ImageView mImageViewPhoto = null;
		private ImageView mImageViewChatMsg = null;
		private ImageView mImageViewPlay = null;
		private ImageView mImageViewAlert = null;
		private TextView mTextViewName = null;
		private ImageView mImageViewAlbum = null;
		private TextView mTextViewMsg = null;
		private TextView mTextViewRead = null;
		private TextView mTextViewTime = null;
		private ProgressView mProgress = null;
		private int position = 0;
		
		private ViewHolder(RelativeLayout imageViewChatBg, ImageView imageViewPhoto, ImageView imageViewChatMsg,
						   ImageView imageViewPlay, ImageView imageViewAlert, TextView textViewName,
						   ImageView imageViewAlbum, TextView textViewMsg, TextView textViewRead,
						   TextView textViewTime, ProgressView progress, int position)
		{
			this.mImageViewChatBg = imageViewChatBg;
			this.mImageViewPhoto = imageViewPhoto;
			this.mImageViewChatMsg = imageViewChatMsg;
			this.mImageViewPlay = imageViewPlay;
			this.mImageViewAlert = imageViewAlert;
			this.mTextViewName = textViewName;
			this.mImageViewAlbum = imageViewAlbum;
			this.mTextViewMsg = textViewMsg;
			this.mTextViewRead = textViewRead;
			this.mTextViewTime = textViewTime;
			this.mProgress = progress;
			this.position = position;
		}
	}
}
