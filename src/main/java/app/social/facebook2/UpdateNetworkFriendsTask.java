/*
 * Sends the player's friend list to the server as a NetworkFriendsUpdate SOAP body posted to the
 * factory's endpoint, with one NetworkFriends entry per friend holding its user name, network ID
 * and ID type. A failed post passes its error code and message through. On success, the
 * NetworkFriendsUpdateResult content is read with Publisher.parseIntArray and the request
 * completes.
 */
package app.social.facebook2;

import app.social.facebook.Publisher;
import app.facebook.Friend;
import net.jalvovia.HttpMethod;
import a.a.a.a.j.HttpPostRequest;
import app.social.task.BatchRequest;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;

/**
 * The task which sends an updated set of friends.
 */
public final class UpdateNetworkFriendsTask implements RemoteCallback {
	private SoapRequestFactory factory;
	private String userId;
	private Friend[] friends;
	
	public UpdateNetworkFriendsTask() {
	}
	
	public UpdateNetworkFriendsTask(SoapRequestFactory factory, String userId, Friend[] friends) {
		this.factory = factory;
		this.userId = userId;
		this.friends = friends;
	}
	
	@Override
	public void execute(RemoteCall uncast) {
		// Any caller other than a BatchRequest makes this cast throw ClassCastException before a
		// request is built.
		BatchRequest original = (BatchRequest) uncast;
		String requestContent = SoapRequestFactory.SOAP_HEADER + "<NetworkFriendsUpdate xmlns=\"http://mcms.osao.com/live/\">";
		
		requestContent += "<OsaoUserId>" + userId + "</OsaoUserId>";
		requestContent += "<friends>";
		// An empty array still sends an empty friends element; names and network IDs are escaped,
		// while the ID type is written as is.
		for (int i = 0; i < friends.length; i++) {
			requestContent += "<NetworkFriends>";
			requestContent += "<UserName>" + escapeXml(friends[i].getUserName()) + "</UserName>";
			requestContent += "<NetworkId>" + escapeXml(friends[i].getNetworkId()) + "</NetworkId>";
			requestContent += "<NetworkIdType>" + friends[i].getNetworkIdType() + "</NetworkIdType>";
			requestContent += "</NetworkFriends>";
		}
		requestContent += "</friends>";
		
		requestContent += "</NetworkFriendsUpdate>";
		requestContent += SoapRequestFactory.SOAP_FOOTER;
		
		PostRequest requestNetworkFriendsUpdate = HttpPostRequest.create(factory.endpoint, requestContent, HttpMethod.POST);
		requestNetworkFriendsUpdate.run();
		
		if (!requestNetworkFriendsUpdate.isSuccess()) {
			original.fail(requestNetworkFriendsUpdate.getErrorCode(), requestNetworkFriendsUpdate.getErrorMessage());
		} else {
			String response = requestNetworkFriendsUpdate.getResult();
			XmlReader reader = new XmlReader(response);
			reader = XmlReader.findChild(reader, "NetworkFriendsUpdateResult");
			
			// The returned array is discarded.
			Publisher.parseIntArray(reader.enterElement());
			
			original.complete();
		}
	}

	/**
	 * Escapes XML markup characters so that values cannot alter the request document.
	 */
	private static String escapeXml(Object value) {
		// Ampersands are replaced first so the entities added afterwards are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
