/*
 * Maps an alert event type to the item id used as its notification icon. Matching is exact and
 * case-sensitive, and null or unrecognized types fall back to the mithril sword item.
 */
package io.github.eldarex.twitchtale.notify;

public final class NotificationTheme {
	private NotificationTheme() {
	}

	// Returns an item id suitable for previewing in notifications.
	public static String iconForEvent(String eventType) {
		if (eventType == null) return "Weapon_Sword_Mithril";

		return switch (eventType) {
			case "follow" -> "Plant_Crop_Wheat_Item";
			case "subscription" -> "Ingredient_Ice_Essence";
			case "resub" -> "Ingredient_Ice_Essence";
			case "subMysteryGift" -> "Furniture_Christmas_Chest_Small_RedDotted";
			case "bits" -> "Ore_Onyxium";
			case "raid" -> "Food_Popcorn";
			case "donation" -> "Ore_Gold";
			default -> "Weapon_Sword_Mithril";
		};
	}
}
