/*
 * Holds the texts of a payment dialog in three tables keyed cn, wy and hy, built once in the
 * static block. Each table uses the same keys: dialog labels, progress messages, a retry message
 * and display names for payment-channel codes such as ALI_PAY or QQ_PAY. getItems needs a code
 * that hasLang accepts; for any other it throws NullPointerException.
 */
package org.cocos2dx.lua;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Pay2SdkLangs {
	/**
	 * Outer key is the language code, inner map goes from text key to display text; all three are
	 * filled in the static block below.
	 */
	static HashMap<String, HashMap<String, String>> langMaps;

	static {
		langMaps = new HashMap<String, HashMap<String, String>>();

		HashMap<String, String> cn = new HashMap<String, String>();
		HashMap<String, String> wy = new HashMap<String, String>();
		HashMap<String, String> hy = new HashMap<String, String>();

		// Each key is put into all three tables, so getItems returns the same key set for every
		// language; a key added to one table alone would be absent from the others.
		cn.put("dialog_title", "支付");
		wy.put("dialog_title", "پۇل تۆلەش");
		hy.put("dialog_title", "اقشا تۇلەۋ");

		// The cn labels put the colon first while the other two put it last; all are stored
		// exactly as written.
		cn.put("dialog_price_label", ":价格");
		wy.put("dialog_price_label", "باھاسى:");
		hy.put("dialog_price_label", "باعاسى:");

		cn.put("dialog_goods_label", ":商品");
		wy.put("dialog_goods_label", "بويۇم:");
		hy.put("dialog_goods_label", "زات:");

		cn.put("create_order", "创建订单...");
		wy.put("create_order", "تالون چىقىرىلىۋاتىدۇ...");
		hy.put("create_order", "\u062a\u0627\u0644\u0648\u0646 \u0634\u0649\u0639\u0627\u0631\u0644\u06cb\u062f\u0627...");

		cn.put("get_pay_info", "获取支付信息...");
		wy.put("get_pay_info", "پۇل تۆلەش ئۇچۇرى چىقىرىلىۋاتىدۇ...");
		hy.put("get_pay_info", "\u0627\u0642\u0634\u0627 \u062a\u0648\u0644\u06d5\u06cb \u062a\u0627\u0644\u0648\u0646\u0649 \u0634\u0649\u0639\u0627\u0631\u0644\u06cb\u062f\u0627 ...");
		
		cn.put("check_order", "检查订单...");
		wy.put("check_order", "رالون تەكشۈرلىۋاتىدۇ...");
		hy.put("check_order", "\u062a\u0627\u0644\u0648\u0646 \u062a\u06d5\u0643\u0633\u06d5\u0631\u06cb...");
		
		cn.put("request_retry", "没有支付成功，您可以重新选择其他支付方式或者点击上方按钮关闭支付!");
		wy.put("request_retry", "\u067e\u06c7\u0644 \u062a\u06c6\u0644\u06d5\u0634 \u0645\u06d5\u063a\u0644\u06c7\u067e \u0628\u0648\u0644\u062f\u0649\u060c \u0628\u0627\u0634\u0642\u0627 \u067e\u06c7\u0644 \u062a\u06c6\u0644\u06d5\u0634 \u06cb\u0627\u0633\u062a\u0649\u062f\u0649\u0644\u0649\u0631\u0649 \u0626\u0649\u0634\u0644\u0649\u062a\u0649\u06ad");
		hy.put("request_retry", "\u0627\u0642\u0634\u0627 \u062a\u06c7\u0644\u06d5\u0646\u0628\u06d5\u064a \u0642\u0627\u0644\u062f\u0649\u060c\u0674\u0633\u0649\u0632 \u0628\u0627\u0633\u0642\u0627 \u062a\u06c7\u0644\u06d5\u06cb \u0674\u0627\u062f\u0649\u0633\u0649\u0646 \u062a\u0627\u0644\u062f\u0627\u06ad\u0649\u0632 ");
		
		// Payment-channel keys are upper-case codes, unlike the lower-case dialog keys above, and
		// getItems returns both kinds together.
		cn.put("ALI_PAY", "支付宝");
		wy.put("ALI_PAY", "ئالىپەي");
		hy.put("ALI_PAY", "Alipay");
		
		cn.put("SHORT_TERM_PAY", "话费");
		wy.put("SHORT_TERM_PAY", "\u062a\u0649\u0644\u0641\u06c7\u0646 \u06be\u06d5\u0642\u0642\u0649");
		hy.put("SHORT_TERM_PAY", "تەلەفون اقى");
		
		cn.put("WE_CHAT_PAY", "微信");
		wy.put("WE_CHAT_PAY", "ئۈندىدار");
		hy.put("WE_CHAT_PAY", "ۇنحات");

		cn.put("UNION_PAY", "银联");
		wy.put("UNION_PAY", "بانكا كارتىسى");
		hy.put("UNION_PAY", "بانكى كارتوشكاسى");
		
		cn.put("QQ_PAY", "QQ");
		wy.put("QQ_PAY", "QQ");
		hy.put("QQ_PAY", "QQ");
		
		cn.put("JD_PAY", "京东");
		wy.put("JD_PAY", "جىڭدوڭ");
		hy.put("JD_PAY", "جيڭ دۇڭ");
		
		langMaps.put("cn", cn);
		langMaps.put("wy", wy);
		langMaps.put("hy", hy);
	}

	public static boolean hasLang(String lang) {
		return langMaps.containsKey(lang);
	}

	/**
	 * Returns a view of the chosen table that iterates in HashMap order, not insertion order, and
	 * setValue on an entry changes the shared table.
	 */
	public static Set<Map.Entry<String, String>> getItems(String lang) {
		return langMaps.get(lang).entrySet();
	}
}
