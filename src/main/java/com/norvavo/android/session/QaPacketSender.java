/*
 * Builds upload requests for stored message packets and, once the server accepts a packet, uploads
 * its screenshot attachments. formatMessagesArray turns a packet's comma-separated message text
 * into JSON array text, and formatRequestJson wraps that in an object carrying the session key,
 * packet id and optional test cycle id. processSuccessfulPacketResponse deletes the packet, then
 * for each message id under upload_urls draws any overlay onto its screenshot, uploads the
 * screenshots and deletes the local attachment files.
 */
package com.norvavo.android.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.Pair;

import com.norvavo.android.common.Tree;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QaPacketSender extends PacketSender {
    private static final String TAG = QaPacketSender.class.getSimpleName();
	private StorageInterface storage;

    public QaPacketSender(AbstractSession session) {
        super(session);
        this.storage = session.getStorage();
    }

    /**
     * Expects messages each followed by a comma, e.g. "{a},{b},\n" becomes "[{a},{b}]"; everything
     * from the last comma on is dropped. Text shorter than two characters counts as empty: the
     * packet is deleted and null returned.
     */
    String formatMessagesArray(String messagesList, Packet packet) {
        if (messagesList.length() < 2) {
            // return null, no packet to send
            // remove it anyway
            if (!packet.delete()) {
                LibLog.e(TAG, "Failed to delete empty packet " + packet.name());
            }
            return null;
        }

        int pos = messagesList.lastIndexOf(',');
        // A comma found only at index 0 is left in place.
        if (pos > 0) {
            messagesList = messagesList.substring(0, pos); // remove ',' and
                                                            // possible '\n' or
                                                            // empty string at the
                                                            // end
        }

        return "[" + messagesList + "]";
    }

    String formatRequestJson(String messagesList, Packet packet) {
        String requestJson = null;
        try {
            Tree req = new Tree(); // {
            req.setValue("session_key", session.getSessionKey()); // "session_key" :
                                                            // "abc..def",
            req.setValue("packet_id", packet.name()); // "packet_id" : "0000xyz",
            if (storage.getTestCycle() != null) {
                 req.setValue("ut_test_cycle_id", storage.getTestCycle().getId()); // "ut_test_cycle_id" : "042",
            }
            // The serializer quotes the placeholder, so replacing the quoted token inserts the raw
            // array; {"messages":"#MESSAGES#"} becomes {"messages":[...]} rather than an escaped
            // string.
            req.setValue("messages", "#MESSAGES#"); // "messages": #MESSAGES#, }

            String tplJson = req.toMinifiedJSON();
            requestJson = tplJson.replace("\"#MESSAGES#\"", messagesList);
            Log.i(TAG, "packet ok");
            Log.i(TAG, requestJson);
        } catch (Exception e) {
            Log.w(TAG, "packet failed", e);
        }

        return requestJson;
    }

    boolean processSuccessfulPacketResponse(JSONObject response, Packet packet) {
        // The packet is deleted before attachments are handled, whatever the upload outcome.
        if (!packet.delete()) {
            LibLog.e(TAG, "Failed to delete packet " + packet.name());
        }
        try {
            // A missing upload_urls or overlay_urls throws JSONException, which is treated as no
            // attachments and still returns true.
            JSONObject uploadUrls = response.getJSONObject("upload_urls");
            JSONObject overlayUrls = response.getJSONObject("overlay_urls");
            // parse and upload attachments (files)
            if (uploadUrls.length() > 0) {
                if (!sendAttachments(uploadUrls, overlayUrls)) {
                    return false;
                }
            }
        } catch (JSONException e) {
            // no attachments
        }
        return true;
    }

    private boolean sendAttachments(JSONObject uploadUrls, JSONObject overlayUrls) {
        try {
            Iterator<?> it = uploadUrls.keys();
            // Stops at the first message whose upload fails; later messages are not attempted and
            // false is returned.
            while (it.hasNext()) {
                String messageId = it.next().toString();
                if (sendMessageAttachments(uploadUrls, overlayUrls, messageId)) {
                    LibLog.d(TAG, "Uploaded attachments for message " + messageId);
                } else {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            LibLog.e(TAG, "Error while parsing upload_urls section of server response");
            return false;
        }
    }

    private boolean sendMessageAttachments(JSONObject uploadUrls,
            JSONObject overlayUrls, String messageId) throws JSONException {
    	
    	// an upload URL entry may be either a single string or an array
    	JSONArray screenshotUploadUrl;
    	// A single string becomes a one-element array. If messageId is missing, getString throws
    	// JSONException, which sendAttachments turns into false.
    	try{
    		screenshotUploadUrl = uploadUrls.getJSONArray(messageId);
    	}
    	catch (Exception e){
    		screenshotUploadUrl = new JSONArray();
    		screenshotUploadUrl.put(uploadUrls.getString(messageId));
    	}
    	JSONArray overlayUploadUrl;
    	try{
    		overlayUploadUrl = overlayUrls.getJSONArray(messageId);
    	}
    	catch (Exception e){
    		overlayUploadUrl = new JSONArray();
    		overlayUploadUrl.put(overlayUrls.getString(messageId));
    	}

        // Returns null rather than an empty list when there are no attachments: then there is
        // nothing to upload.
        List<Pair<String, File>> attachments = obtainMessageAttachments(messageId);
        if (attachments == null) {
            return true;
        }

        List<Pair<String, File>> screenshots = new ArrayList<Pair<String, File>>();
        List<Pair<String, File>> overlays = new ArrayList<Pair<String, File>>();
        for(Pair<String, File> attachment: attachments){
        	// Names starting with "screenshot" are screenshots. The types carry the index each
        	// attachment was stored with: a screenshot at n is paired with the overlay at n + 1,
        	// which is missing when nothing was drawn on it.
        	if(attachment.first.startsWith("screenshot")){
        		screenshots.add(new Pair<String, File>("screenshot", attachment.second));
        		// For example "screenshot2" is paired with "overlay3"; the suffix after
        		// "screenshot" must be an integer or parseInt throws NumberFormatException.
        		String overlayType = "overlay" + (Integer.parseInt(attachment.first.substring("screenshot".length())) + 1);
        		File overlay = null;
        		// If several entries match, the last one wins.
        		for(Pair<String, File> other: attachments){
        			if(other.first.equals(overlayType)){
        				overlay = other.second;
        			}
        		}
        		// overlays stays index-aligned with screenshots, holding null where no overlay
        		// exists.
        		overlays.add(new Pair<String, File>("overlay", overlay));
        	}
        }
        
        LibLog.d(TAG, "Uploading " + attachments.size() + " attachments(s)");
        if (!screenshots.isEmpty()) {
        	for (int i = 0; i < screenshots.size(); i++){
        		if(overlays.get(i).second != null){
        			// draw the overlay onto the screenshot and write it back to the screenshot file
        			File screenshotFile = screenshots.get(i).second;
        			Bitmap screenshotBitmap = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
        			// A mutable ARGB_8888 copy is needed because the Canvas below draws into it,
        			// and a decoded bitmap may be immutable.
        			Bitmap newScreenshot = screenshotBitmap.copy(Bitmap.Config.ARGB_8888, true);
        			File overlayFile = overlays.get(i).second;
        			Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());

        			Canvas canvas = new Canvas(newScreenshot);
        			// The overlay is drawn unscaled at the top-left corner.
        			canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());

        			FileOutputStream out = null;
        			try {
        				out = new FileOutputStream(screenshotFile);
        				// PNG is lossless, so the quality argument has no effect; the merged image
        				// overwrites the original screenshot file.
        				newScreenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        				screenshots.set(i, new Pair<String, File>(screenshots.get(i).first, screenshotFile));
        			} 
        			catch (Exception e) {
        				e.printStackTrace();
        			} 
        			finally{
        				try {
        					if (out != null) {
        						out.close();
        					}
        				} 
        				catch (IOException e) {
        					e.printStackTrace();
        				}
        			}
        			// Frees the pixel memory of the two decoded source bitmaps.
        			screenshotBitmap.recycle();
        			overlayBitmap.recycle();
        		}
        	}
        	// Only screenshots are uploaded, since overlays have already been merged into them.
        	if (!Network.uploadFiles(screenshotUploadUrl, screenshots)) {
        		LibLog.e(TAG, "Error while uploading attachments");
        		return false;
        	}
        }
        // All attachment files, overlays included, are deleted only after a successful upload; on
        // failure they are kept. Attachments with no screenshot among them are deleted without any
        // upload.
        deleteMessageAttachments(attachments);
        return true;
    }

    private List<Pair<String, File>> obtainMessageAttachments(String messageId) {
        List<Pair<String, File>> attachments = null;
        // The storage read is synchronized on this sender.
        synchronized (this) {
            attachments = session.getStorage().getAttachments(messageId);
        }
        // Assumes getAttachments never returns null; an empty list becomes null so the caller can
        // skip the upload.
        if (attachments.isEmpty()) {
            attachments = null;
        }
        return attachments;
    }

    private void deleteMessageAttachments(List<Pair<String, File>> attachments) {
        for (Pair<String, File> a : attachments) {
            // A failed delete is only logged.
            if (!a.second.delete()) {
                LibLog.w(TAG, "Failed to delete attachment " + a.second.getName());
            }
        }
    }
}
