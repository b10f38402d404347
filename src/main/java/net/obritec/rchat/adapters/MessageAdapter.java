/*
 * Binds a list of chat messages to list rows, one row per message, each showing up to three lines
 * of text and an optional picture. getView reuses a recycled row when one is passed in. It hides
 * each text line, and the picture, when its value is null or empty. It then sets the row's
 * horizontal alignment and main-text color from the message source. Tapping the picture hands the
 * message's file URL to an external image viewer.
 */
package net.obritec.rchat.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.obritec.rchat.R;
import net.obritec.rchat.models.ChatMessage;

public class MessageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference rather than copied, so rows reflect the caller's list as it stands
	 * whenever the list view next asks for them.
	 */
	private List<ChatMessage> messageList;

	public MessageAdapter(Context context, List<ChatMessage> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    @Override
    public int getCount() {
    	return messageList.size();
    }

    @Override
    public Object getItem(int position) {
    	return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// Every row reports id 0, so ids cannot tell rows apart.
    	return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
    	// When the list view passes back an old row it is reused. Every field below must therefore
    	// be set or hidden again for this message, or values from the row's previous message would
    	// remain.
    	if(view == null) {
    		LayoutInflater layoutInflater = LayoutInflater.from(context);
    		view = layoutInflater.inflate(R.layout.list_item_message2, null);
    	}

    	final ChatMessage message = messageList.get(position);

    	View vMessage = view.findViewById(R.id.vMessage);
    	TextView txtMainText = (TextView) view.findViewById(R.id.txtMainText);
    	TextView txtSubText1 = (TextView) view.findViewById(R.id.txtSubText1);
    	TextView txtSubText2 = (TextView) view.findViewById(R.id.txtSubText2);
    	ImageView imageView = (ImageView) view.findViewById(R.id.imgPicture);
    	// A fresh listener replaces the one left by the row's previous message; message is final
    	// so the anonymous class can capture it.
    	imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on a message with no file URL does nothing.
				if(message.getFileUrl() != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(message.getFileUrl()), "image/*");
					context.startActivity(intent);
				}
			}
		});

    	// 1st line of text
    	if(message.getText() == null || message.getText().length() == 0) {
    		txtMainText.setVisibility(View.GONE);
    	} else {
    		txtMainText.setVisibility(View.VISIBLE);
    		txtMainText.setText(message.getText());
    	}

    	// bitmap
    	if(message.getBitmap() == null) {
    		imageView.setVisibility(View.GONE);
    	} else {
    		// The picture is kept as encoded bytes and decoded again on every bind of this row.
    		Bitmap bitmap = BitmapFactory.decodeByteArray(message.getBitmap(), 0, message.getBitmap().length);
    		imageView.setImageBitmap(bitmap);
    		imageView.setVisibility(View.VISIBLE);
    	}

    	// 2nd line of text
    	if(message.getDeliveryStatus() == null || message.getDeliveryStatus().length() == 0) {
    		txtSubText1.setVisibility(View.GONE);
    	} else {
    		txtSubText1.setVisibility(View.VISIBLE);
    		txtSubText1.setText(message.getDeliveryStatus());
    	}

    	// 3rd line of text
    	if(message.getTime() == null || message.getTime().length() == 0) {
    		txtSubText2.setVisibility(View.GONE);
    	} else {
    		txtSubText2.setVisibility(View.VISIBLE);
    		txtSubText2.setText(message.getTime());
    	}

		// The cast requires vMessage's parent to be a LinearLayout; gravity is then changed on
		// this existing params object in place.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vMessage.getLayoutParams();

    	// A source other than these three leaves gravity and text color as the row last had them.
    	if(message.getSource() == ChatMessage.Source.INFO) {
    		// this is an 'info' message, aligned at the center
    		params.gravity = Gravity.CENTER_HORIZONTAL;
	    	txtMainText.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
    	}
    	else if(message.getSource() == ChatMessage.Source.FROM_ME) {
    		// this is a message sent by this peer
    		// - align it to the right
    		// - tint it with blue color
    		params.gravity = Gravity.RIGHT;
	    	txtMainText.setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark));
    	}
    	else if(message.getSource() == ChatMessage.Source.FROM_ANO) {
    		// this is a message sent by the other peer
    		// - align it to the left
    		// - tint it with red
    		params.gravity = Gravity.LEFT;
	    	txtMainText.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
    	}

        return view;
    }

}
