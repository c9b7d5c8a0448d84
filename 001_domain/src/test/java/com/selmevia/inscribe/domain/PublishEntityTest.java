/*
 * Pins how a publish entity looks on the wire, as Jackson JSON and as JAXB XML. The first test
 * fills one entity with a collection, a status, an action, a timestamp and one media id. It then
 * checks every exported property, and that the object-valued and internal ones stay out. The
 * second checks the code of each status and action value, the verb each action maps to, and a null
 * collection and timestamp.
 */
package com.selmevia.inscribe.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import com.selmevia.insight.core.domain.User;

public class PublishEntityTest {

	@Test
	public void serialisesToJsonWithShortCodesAndToXmlWithCollectionAttribute() throws Exception {
		// The timestamp text must parse back to exactly this instant.
		Timestamp modified = new Timestamp(1700000000000L);
		PublishEntity pe = new PublishEntity(7L, new Collection(42L), "m1", PublishEntity.statusType.PROCESSED,
				PublishEntity.actionType.PURGE, modified, 3);
		pe.setUser(new User(7L));

		JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(pe));
		// Status and action go out as a code and a verb, not as enum names: PROCESSED as P, PURGE
		// as Delete.
		assertEquals("P", json.get("statusType").getTextValue());
		assertEquals("Delete", json.get("actionTypeString").getTextValue());
		// The collection's Long id 42 is exported as the string 42.
		assertEquals("42", json.get("collectionId").getTextValue());
		assertEquals(1700000000000L, DatatypeConverter.parseDateTime(json.get("timestamp").getTextValue()).getTimeInMillis());
		assertEquals("m1", json.get("ids").get(0).getTextValue());
		for (String ignored : new String[] { "collection", "user", "status", "action", "modifiedTimestamp", "mappedActionType" }) {
			assertFalse(ignored, json.has(ignored));
		}

		StringWriter xml = new StringWriter();
		// In XML the collection id is an attribute, while the action verb is an element.
		JAXBContext.newInstance(PublishEntity.class).createMarshaller().marshal(pe, xml);
		assertTrue(xml.toString(), xml.toString().contains("collectionId=\"42\""));
		assertTrue(xml.toString().contains("<actionTypeString>Delete</actionTypeString>"));
		assertFalse(xml.toString().contains("<collection>") || xml.toString().contains("<user>"));
	}

	@Test
	public void codesAndVerbsOfEveryStatusAndAction() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Codes come out in the declaration order of each enum.
		assertEquals("[\"A\",\"P\",\"F\"]", mapper.writeValueAsString(PublishEntity.statusType.values()));
		assertEquals("[\"U\",\"D\",\"B\",\"P\",\"SD\",\"SU\"]", mapper.writeValueAsString(PublishEntity.actionType.values()));

		PublishEntity pe = new PublishEntity(1L, null, Arrays.asList("a", "b"), PublishEntity.statusType.ACTIVE,
				PublishEntity.actionType.BATCH_UPDATE);
		// Both update actions give Update and SHARING_DELETE gives Delete, like PURGE.
		assertEquals("Update", pe.getActionTypeString());
		assertEquals(null, pe.getCollectionId());
		pe.setAction(PublishEntity.actionType.SHARING_DELETE);
		assertEquals("Delete", pe.getActionTypeString());
		pe.setAction(PublishEntity.actionType.SHARING_UPDATE);
		assertEquals("Update", pe.getActionTypeString());
		pe.setModifiedTimestamp(null);
		assertEquals(null, pe.getTimestamp());
	}
}
