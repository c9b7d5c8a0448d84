/*
 * Holds one publish request: a user, a collection, a list of ids, a status and an action. It is
 * serialized to XML through JAXB property access and to JSON through Jackson. Getters marked
 * JsonIgnore and XmlTransient hide the object fields, and string fields carry their values
 * instead. The constructors and setAction fill actionTypeString from the action, and
 * setModifiedTimestamp fills timestamp from the modified time. Setters for the string forms store
 * text only and never update the enum or object fields.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.insight.core.domain.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonValue;

@XmlRootElement(name = "PublishEntity")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublishEntity {

	/**
	 * Jackson writes each status as the one-letter code from toString. The final return null is
	 * reached only by a constant that has no case.
	 */
	public enum statusType {
		ACTIVE, PROCESSED, FAILED;
		@JsonValue
		public String toString() {
			switch (this) {
			case ACTIVE:
				return "A";
			case PROCESSED:
				return "P";
			case FAILED:
				return "F";
			}
			return null;
		}

	};

	/**
	 * Codes here can clash with statusType codes (PURGE and PROCESSED both give "P"), so a code
	 * alone does not say which enum it came from.
	 */
	public enum actionType {
		UPDATE, DELETE, BATCH_UPDATE, PURGE, SHARING_DELETE, SHARING_UPDATE;
		@JsonValue
		public String toString() {
			switch (this) {
			case UPDATE:
				return "U";
			case DELETE:
				return "D";
			case BATCH_UPDATE:
				return "B";
			case PURGE:
				return "P";
			case SHARING_DELETE:
				return "SD";
			case SHARING_UPDATE:
				return "SU";
			}
			return null;
		}
	};

	@JsonIgnore
	@XmlTransient
	private Collection collection;
	private List<String> ids;

	private long userId;
	private statusType status;
	/**
	 * The default is set here, but actionTypeString stays null until setAction or a constructor
	 * that takes an action runs, as with the no-arg and first constructors.
	 */
	private actionType action = actionType.UPDATE;
	@JsonIgnore
	@XmlTransient
	private User user;
	private Timestamp modifiedTimestamp;
	private String timestamp;
	private String actionTypeString;
	private String statusTypeString;
	private String collectionIdString;
	private int id;

	public PublishEntity(){
		
	}
	
	/**
	 * The single id becomes the only element of a new list. The timestamp string is left null.
	 */
	public PublishEntity(long userId, Collection collection, String ids,
			statusType status) {

		this.userId = userId;
		this.collection = collection;
		this.ids = new ArrayList<String>();
		this.status = status;
		this.ids.add(ids);

	}

	public PublishEntity(long userId, Collection collection, String ids,
			statusType status, actionType action) {

		this.userId = userId;
		this.collection = collection;
		this.ids = new ArrayList<String>();
		this.status = status;
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}
		this.ids.add(ids);

	}

	public PublishEntity(long userId, Collection collection, String ids,
			statusType status, actionType action, Timestamp modifiedTimestamp) {

		this.userId = userId;
		this.collection = collection;
		this.ids = new ArrayList<String>();
		this.status = status;
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}
		this.modifiedTimestamp = modifiedTimestamp;
		if (this.modifiedTimestamp != null) {
			this.timestamp = getTimestampString();
		}
		this.ids.add(ids);
	}
	
	public PublishEntity(long userId, Collection collection, String ids,
			statusType status, actionType action, Timestamp modifiedTimestamp, int id) {

		this.userId = userId;
		this.collection = collection;
		this.ids = new ArrayList<String>();
		this.status = status;
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}
		this.modifiedTimestamp = modifiedTimestamp;
		if (this.modifiedTimestamp != null) {
			this.timestamp = getTimestampString();
		}
		this.ids.add(ids);
		this.id = id;
		
	}

	/**
	 * The caller's list is stored as is, not copied, so later changes to it show through getIds.
	 */
	public PublishEntity(long userId, Collection collection, List<String> ids,
			statusType status, actionType action) {

		this.userId = userId;
		this.collection = collection;
		this.ids = ids;
		this.status = status;
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}

	}

	public PublishEntity(long userId, Collection collection, List<String> ids,
			statusType status, actionType action, Timestamp modifiedTimestamp) {

		this.userId = userId;
		this.collection = collection;
		this.ids = ids;
		this.status = status;
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}
		this.modifiedTimestamp = modifiedTimestamp;
		if (this.modifiedTimestamp != null) {
			this.timestamp = getTimestampString();
		}

	}

	@JsonIgnore
	@XmlTransient
	public Collection getCollection() {
		return collection;
	}

	/**
	 * The result depends only on collection and is written over collectionIdString on every call.
	 * A value stored through setCollectionId is therefore never returned, not even when collection
	 * is null.
	 */
	@XmlAttribute
	public String getCollectionId() {
		if (this.collection != null) {
			collectionIdString = collection.getId().toString();
		} else {
			collectionIdString = null;
		}
		return collectionIdString;

	}

	public void setCollectionId(String id) {
		this.collectionIdString = id;
	}

	public List<String> getIds() {

		return ids;
	}

	public long getUserId() {
		return userId;
	}

	@JsonIgnore
	@XmlTransient
	public String getStatus() {
		return this.status.toString();
	}

	public void setStatus(statusType status) {
		this.status = status;
	}

	public String getStatusType() {
		this.statusTypeString = this.status.toString();
		return this.statusTypeString;
	}

	public void setStatusType(String status) {
		this.statusTypeString = status;
	}

	@JsonIgnore
	@XmlTransient
	public actionType getAction() {
		return action;
	}

	/**
	 * Needs a non-null action; the callers inside this class check for null first.
	 */
	private String getActionType() {
		this.actionTypeString = action.toString();
		return this.actionTypeString;
	}

	public void setAction(actionType action) {
		this.action = action;
		if (this.action != null) {
			this.actionTypeString = getMappedActionType();
		}
	}

	@JsonIgnore
	@XmlTransient
	public String getMappedActionType() {
		String returnValue = "";
		String actionValue = getActionType();
		if (actionValue.equals("U")) {
			returnValue = "Update";
		} else if (actionValue.equals("D")) {
			returnValue = "Delete";
		} else if (actionValue.equals("B")) {
			returnValue = "Update";
		} else if (actionValue.equals("P")) {
			returnValue = "Delete";
		} else if (actionValue.equals("SD")) {
			returnValue = "Delete";
		} else if (actionValue.equals("SU")) {
			returnValue = "Update";
		}
		return returnValue;
	}

	@JsonIgnore
	@XmlTransient
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@JsonIgnore
	@XmlTransient
	public Timestamp getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Unlike the constructors, this always recomputes the string, so a null timestamp clears the
	 * string to null.
	 */
	public void setModifiedTimestamp(Timestamp modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
		this.timestamp = getTimestampString();
	}

	/**
	 * Sets only the string. modifiedTimestamp keeps its old value, which may no longer match.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	@JsonIgnore
	@XmlTransient
	private String getTimestampString() {
		String datestring = null;
		Calendar calendar;
		if (this.modifiedTimestamp != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(modifiedTimestamp.getTime());
			datestring = DatatypeConverter.printDateTime(calendar);
		}

		return datestring;
	}

	public String getActionTypeString() {
		return actionTypeString;
	}

	/**
	 * Stored as given. It may no longer match action, and the next setAction call replaces it.
	 */
	public void setActionTypeString(String actionTypeString) {
		this.actionTypeString = actionTypeString;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Only the seven-argument constructor and this setter set the id; otherwise it stays 0.
	 */
	public void setId(int id) {
		this.id = id;
	}

}
