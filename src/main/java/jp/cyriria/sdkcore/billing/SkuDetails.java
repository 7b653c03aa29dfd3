package jp.cyriria.sdkcore.billing;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them, kept as Google Play's JSON: productId, type,
 * price, price_amount_micros, price_currency_code, title and description.
 */
public class SkuDetails {
    private final String sku;
    private final String json;

    public SkuDetails(String json) throws JSONException {
        this.sku = new JSONObject(json).getString("productId");
        this.json = json;
    }

    /**
     * Builds the JSON from a price shown as currency symbol and amount, such as "$0.99".
     */
    public SkuDetails(String itemType, String sku, String type, String price, String title, String description) {
        this.sku = sku;
        JSONObject obj = new JSONObject();
        try {
            obj.put("productId", sku).put("type", type).put("price", price)
                .put("title", title).put("description", description);
            Currency currency = currencyOf(price);
            if (currency != null) {
                String amount = price.substring(currency.getSymbol().length()).replaceAll("[^0-9.]", "");
                obj.put("price_currency_code", currency.getCurrencyCode())
                    .put("price_amount_micros", String.valueOf(Math.round(Double.parseDouble(amount) * 1000000)));
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        this.json = obj.toString();
    }

    /**
     * The currency whose symbol the price starts with, the longest one when several match.
     */
    private static Currency currencyOf(String price) {
        Currency found = null;
        for (Currency currency : Currency.getAvailableCurrencies()) {
            String symbol = currency.getSymbol();
            if (price != null && price.startsWith(symbol)
                    && (found == null || symbol.length() > found.getSymbol().length()))
                found = currency;
        }
        return found;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
