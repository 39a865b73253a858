package com.fenvaza.businessobjects;

import static org.junit.Assert.*;

import com.fenvaza.businessobjects.authorization.AuthorizationFunction;
import com.fenvaza.util.PCNGConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BusinessObjectsTest {

	/** A subscriber in a sub group: group values fall back to the parent, configs to the parent account. */
	@Test
	public void subscriberInGroupsAndSubAccounts() {
		UserGroup top = new UserGroup();
		top.setName("top");
		top.setCallCostThreshold(0.5f);
		top.setGroupLogo("top.png");
		top.setMarkupRateOverOurTelcoCost(0.3f);
		UserGroup child = new UserGroup();
		child.setName("child");
		top.addSubGroup(child);
		assertSame(top, child.getParentGroup());
		assertSame(top, child.getTopGroup());
		assertSame(child, top.lookup(child.getTrackingId()));
		assertEquals(0.5f, child.getCallCostThreshold(), 0f);
		assertEquals("top.png", child.getGroupLogo());
		// the markup default is above zero, so only an explicit zero inherits
		assertEquals(0.15f, child.getMarkupRateOverOurTelcoCost(), 0f);
		child.setMarkupRateOverOurTelcoCost(0f);
		assertEquals(0.3f, child.getMarkupRateOverOurTelcoCost(), 0f);

		SubscriberBO parent = new SubscriberBO();
		SubscriberBO sbo = new SubscriberBO();
		sbo.setBelong2Groups(Collections.singletonList(child));
		assertSame(child, sbo.getBelong2Group());
		assertFalse(sbo.isExpereincedUser());
		child.setDisplayAdvancedFeatureByDefault(true);
		assertTrue(sbo.isExpereincedUser());
		sbo.setDisplayExpereincedFeatures(SubscriberBO.DisplayExpereincedFeatures.No);
		assertFalse(sbo.isExpereincedUser());
		assertTrue(sbo.isInterestedInNexiCall());
		sbo.setGod(true);
		assertEquals(SubscriberBO.UserRole.God, sbo.getUserRole());

		sbo.setSubAccountsOf(parent);
		parent.setConfigProperty("plan", "gold");
		assertEquals("gold", sbo.getConfigProperty("plan"));
		assertNull(sbo.getConfigPropertyNoParent("plan"));
		sbo.setConfigProperty("quavibex.check.parent.account.config", "false");
		assertNull(sbo.getConfigProperty("plan"));

		// contacts: a positive unknown id gives null, zero the placeholder speaker
		ContactBO c = new ContactBO();
		c.setTrackingId(77);
		c.setEmail("ann@example.com");
		sbo.addContact(c);
		assertSame(c, sbo.getContact(77));
		assertNull(sbo.getContact(78));
		assertEquals("speaker", sbo.getContact(0).getLastName());
		assertSame(c, sbo.getContact("ann@example.com"));
		sbo.setActingUser(true);
		assertEquals(0, sbo.getNumberOfContacts());
		assertSame(c, sbo.getContact(77));

		assertTrue(AuthorizationFunction.getMustBePayingIfAuthorizaed().containsAll(
				Arrays.asList(AuthorizationFunction.PayByMailBox, AuthorizationFunction.AudioProcessingMinutesBalance)));
		assertFalse(AuthorizationFunction.getMustBePayingIfAuthorizaed().contains(AuthorizationFunction.UseQuavibexAPI));
	}

	/** Custom subscriber data types, their display names and configs; custom attributes of SubscriberData. */
	@Test
	public void subscriberDataTypesAndData() {
		SubscriberDataType ent = SubscriberDataType.fromString("sub-accounts.enterprise");
		assertTrue(ent.isCustomDataType());
		assertEquals("enterprise", ent.getCustomDataValue());
		assertSame(SubscriberDataType.WELL_KNOWN_SUB_ACCOUNTS, ent.getBaseType());
		assertEquals("Sub-Accounts - Enterprise", SubscriberDataUtils.getDisplayValue(ent, null));
		assertSame(SubscriberDataType.WELL_KNOWN_PERMITTED_SENDER, SubscriberDataType.fromString("permitted-sender"));
		assertNull(SubscriberDataType.fromString("no-such-type"));
		assertFalse(SubscriberDataType.WELL_KNOWN_SUB_ACCOUNTS.isCustomDataType());
		assertEquals(Arrays.asList(SubscriberDataType.WELL_KNOWN_SUB_ACCOUNTS, SubscriberDataType.WELL_KNOWN_SUB_ACCOUNTS_PLUS),
				SubscriberDataType.static_SUB_ACCOUNTS_DATA_TYPES);
		try {
			SubscriberDataType.WELL_KNOWN_SUB_ACCOUNTS.getBaseType();
			fail();
		} catch (RuntimeException expected) {
		}

		SubscriberBO sbo = new SubscriberBO();
		sbo.setConfigProperty("quavibex.attr.sub-accounts.color", "blue");
		sbo.setConfigProperty("quavibex.attr.sub-accounts.enterprise.size", "50");
		assertEquals("blue", ent.getConfigs(sbo).getConfig("color"));
		assertEquals("50", ent.getConfigs(sbo).getConfig("size"));
		assertTrue(ent.getConfigs(sbo).getConfigNames().containsAll(Arrays.asList("color", "size")));

		SubscriberData sd = new SubscriberData("{\"phrase\":\"refund\",\"matchEmail\":\"a@example.com\"}");
		assertEquals("refund", TrackedKeyPhrase.from(sd).getPhrase());
		SubscriberDataUtils.updateCustomAttrs(sd, "Color", " red ");
		SubscriberDataUtils.updateCustomAttrs(sd, "size", "2");
		assertEquals("red", SubscriberDataUtils.getParsedCustomAttrs(sd).get("COLOR"));
		assertEquals("2", SubscriberDataUtils.getParsedCustomAttrs(sd).get("size"));
		assertEquals(Collections.singletonList(sd.getDataValue()), SubscriberDataUtils.toValues(Collections.singletonList(sd)));
		assertNull(SubscriberDataUtils.toCustomAttrsString(Collections.<String, String> emptyMap()));
		assertTrue(SubscriberDataUtils.equals(" {} ", null));
	}

	/** Invites travel as encrypted text; people keep US addresses. */
	@Test
	public void invitesAndPeople() throws Exception {
		PCNGConfig.getInstance().setConfig("invite.shared.secret", "000102030405060708090a0b0c0d0e0f");
		PCNGConfig.getInstance().setConfig("pcng.default.trial.group", "9");
		InviteBO ibo = new InviteBO();
		ibo.setTrackingId(42);
		InviteBO back = InviteBO.fromString(ibo.toString());
		assertEquals(42, back.getTrackingId());
		assertEquals(9, back.getBillingGroupId());
		ibo.setBillingGroupId(5);
		assertEquals(5, InviteBO.fromString(ibo.toString()).getBillingGroupId());

		PersonBO p = new PersonBO();
		p.addAddress(3L, "1 Main St", null, "Springfield", "01234", "1", "home");
		USAddress a = (USAddress) p.getAddresses().get(0);
		assertEquals(3, a.getTrackingId());
		assertEquals("Springfield", a.getCity());
		assertEquals("01234", a.getZipCode());

		// a caller not among the contacts gets a temporary contact named from the suggestion
		SubscriberBO sbo = new SubscriberBO();
		ContactMethodBO cm = sbo.createTempContactBO("416 555 1234", "Smith, John");
		assertEquals("John", cm.getBelongTo().getFirstName());
		assertEquals("Smith", cm.getBelongTo().getLastName());
		assertEquals("14165551234", cm.getCallableFormat());
		assertTrue(cm.isTemporaryNumber());
		assertEquals(0, sbo.getNumberOfContacts());
	}
}
