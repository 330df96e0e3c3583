/*
 * Tests the model classes alone under Robolectric with the application context. They cover how
 * Notification reads server JSON, how NotificationManager merges, saves, reloads and counts
 * notifications, that Categoria matches across serialization, how StoreComparatorName orders
 * stores, and what FieldsConfig keeps from the fields JSON.
 */
package ws.evvirex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import ws.evvirex.core.utils.NotificationManager;
import ws.evvirex.core.utils.ReadAndWriteObjectToFile;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a Notification from JSON text, the way the server's entries arrive.
	 */
	private Notification notification(String json) throws Exception {
		return new Notification(new JSONObject(json), context);
	}

	@Test
	public void serverTypesMapToTheTypesTheInboxSwitchesOn() throws Exception {
		// "brand_to_user" in lower case still maps to BRAND_TO_USER, and the unknown "PROMO_NOVA"
		// falls back to TEXT_ONLY.
		assertEquals(Notification.NotificationType.BRAND_TO_USER, notification("{\"id\":1,\"type\":\"brand_to_user\"}").getNotificationType());
		assertEquals(Notification.NotificationType.SOCIAL_GIFT, notification("{\"id\":2,\"type\":\"SOCIAL_GIFT\"}").getNotificationType());
		assertEquals(Notification.NotificationType.TEXT_ONLY, notification("{\"id\":3,\"type\":\"PROMO_NOVA\"}").getNotificationType());
		// With no type and no content, the notification is plain text, not a survey, and its
		// images read as "" rather than null.
		Notification none = notification("{\"id\":4}");
		assertEquals(Notification.NotificationType.TEXT_ONLY, none.getNotificationType());
		assertFalse(none.isSurvey());
		assertEquals("", none.getContent().getJsonImages());
		// The survey action arrives as a JSON string inside content.jsonAction.
		Notification survey = notification("{\"id\":5,\"type\":\"SURVEY\",\"content\":{\"jsonAction\":\"{\\\"survey\\\":7}\"}}");
		assertEquals(Notification.NotificationType.SURVEY, survey.getNotificationType());
		assertTrue(survey.isSurvey());
	}

	@Test
	public void aFreshCopyFromTheServerReplacesTheSavedOne() throws Exception {
		NotificationManager manager = new NotificationManager(context);
		// Three notifications are added. Id 3's expiration date has passed, and id 1's has not.
		manager.addOrUpdate(Arrays.asList(
				notification("{\"id\":1,\"status\":1,\"timestamp\":1000,\"content\":{\"title\":\"A\",\"expirationDate\":\"2099-01-01T00:00:00Z\"}}"),
				notification("{\"id\":2,\"status\":1,\"timestamp\":2000}"),
				notification("{\"id\":3,\"status\":1,\"timestamp\":500,\"content\":{\"expirationDate\":\"2001-01-01T00:00:00Z\"}}")));
		manager.saveToFile();

		// A fresh manager reads the file back. Only two notifications remain, so the expired one
		// was dropped. Index 1 holds id 1, the older entry, behind id 2 (timestamp 2000).
		manager = new NotificationManager(context);
		assertEquals(2, manager.getNotifications().size());
		assertEquals("A", manager.getNotifications().get(1).getContent().getTitle());
		// Entries with known ids replace the saved copies rather than adding to them, through both
		// the single and the list form, so the size stays 2.
		manager.addOrUpdate(notification("{\"id\":1,\"status\":2,\"timestamp\":1000}"));
		manager.addOrUpdate(Collections.singletonList(notification("{\"id\":2,\"status\":0,\"timestamp\":2000}")));
		assertEquals(2, manager.getNotifications().size());
		// With the new statuses, none counts as unread and only one counts as not deleted. The
		// last timestamp is the largest seen, 2000.
		assertEquals(0, manager.getUnreadCount());
		assertEquals(1, manager.getNotificationsNotDeleted().size());
		assertEquals(2000, manager.getLastTimestamp());
	}

	@Test
	public void savedCategoriesMatchTheServersWhateverTheirCheck() throws Exception {
		Categoria saved = new Categoria(new JSONObject("{\"id\":2,\"name\":\"Vestuário\"}"));
		saved.setChecked(true);
		// The category is checked, then written to a temporary file and read back, as saved
		// selections are.
		File file = File.createTempFile("categories", ".dat");
		ReadAndWriteObjectToFile.writeObjectToFile(file, new ArrayList<Categoria>(Collections.singletonList(saved)));
		List<Categoria> selected = (List<Categoria>) ReadAndWriteObjectToFile.readObjectFromFile(file);

		Store store = new Store(new JSONObject("{\"id\":9,\"categories\":[{\"id\":1,\"name\":\"Alimentação\"},{\"id\":2,\"name\":\"Vestuário\"}]}"));
		// The store's unchecked category with id 2 still matches the saved checked one, and a
		// different name ("Roupas") with id 2 matches too. Equality goes by id, not by check or
		// name. Id 1 does not match.
		assertTrue(store.getCategorias().contains(selected.get(0)));
		assertTrue(selected.contains(new Categoria(new JSONObject("{\"id\":2,\"name\":\"Roupas\"}"))));
		assertFalse(selected.contains(store.getCategorias().get(0)));
	}

	@Test
	public void storesSortByNameIgnoringCaseAndAccents() throws Exception {
		List<Store> stores = new ArrayList<Store>();
		for (String name : new String[] { "padaria", "Ótica", "Mercado", "árvore" })
			stores.add(new Store(new JSONObject().put("name", name)));
		// A store built from null JSON has a null name. It must sort first and not break the
		// comparison.
		stores.add(new Store(null));
		Collections.sort(stores, new StoreComparatorName());
		assertNull(stores.get(0).getName());
		// Case and accents are ignored, so "árvore" comes before "Mercado" and "Ótica" before
		// "padaria".
		assertEquals(Arrays.asList("árvore", "Mercado", "Ótica", "padaria"),
				Arrays.asList(stores.get(1).getName(), stores.get(2).getName(), stores.get(3).getName(), stores.get(4).getName()));
	}

	@Test
	public void fieldsConfigKeepsTheFormOfFieldsJson() throws Exception {
		// Fields keep their JSON order. "editProfile": false and a "combo" type come through, and
		// showProfileImage is read in both cases.
		FieldsConfig config = new FieldsConfig(new JSONObject("{\"showProfileImage\":true,\"fields\":["
				+ "{\"id\":1,\"name\":\"Nome completo\",\"jsonName\":\"name\",\"type\":\"string\",\"validation\":\"name\",\"maxSize\":80},"
				+ "{\"id\":2,\"name\":\"E-mail\",\"jsonName\":\"email\",\"type\":\"string\",\"validation\":\"email\",\"editProfile\":false},"
				+ "{\"id\":8,\"name\":\"Estado\",\"jsonName\":\"state\",\"type\":\"combo\",\"combo\":[\"\",\"SP\"]}]}"));
		assertTrue(config.isShowProfileImage());
		assertEquals(3, config.getFields().size());
		assertEquals("name", config.getFields().get(0).getJsonName());
		assertFalse(config.getFields().get(1).isEditProfile());
		assertEquals(FieldModel.Type.COMBO, config.getFields().get(2).getType());
		assertFalse(new FieldsConfig(new JSONObject("{\"showProfileImage\":false}")).isShowProfileImage());
	}
}
