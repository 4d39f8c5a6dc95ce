/*
 * Maps one subscription plan object from JSON onto fields through Gson's SerializedName keys, then
 * offers display helpers on top. The localized getters read the device's first locale. They pick
 * the Chinese name or feature list only when the language is "zh" and the Chinese value is present
 * and non-empty, and otherwise fall back to the English value. Price helpers format amounts and
 * compute a discount against originalPrice. FeaturesDeserializer accepts features given either as
 * a JSON array or as a JSON object and flattens them to a String array.
 */
package com.taldelio.app.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 订阅计划模型
 * 与API返回的JSON格式匹配
 */
public class SubscriptionPlan {
    
    @SerializedName("id")
    @Expose
    private String id;
    
    @SerializedName("name")
    @Expose
    private String name;
    
    @SerializedName("name_cn")
    @Expose
    private String nameCn;
    
    @SerializedName("type")
    @Expose
    private String type;
    
    @SerializedName("duration")
    @Expose
    private String duration;
    
    @SerializedName("price")
    @Expose
    private double price;
    
    @SerializedName("originalPrice")
    @Expose
    private double originalPrice;
    
    @SerializedName("max_devices")
    @Expose
    private int maxDevices;
    
    @SerializedName("speed_limit")
    @Expose
    private int speedLimit;
    
    @SerializedName("features")
    @Expose
    private String[] features;
    
    @SerializedName("features_cn")
    @Expose
    private String[] featuresCn;
    
    @SerializedName("popular")
    @Expose
    private boolean popular;

    public SubscriptionPlan() {
    }

    /**
     * Fields it does not take, such as nameCn, type, maxDevices, speedLimit and featuresCn, keep
     * their defaults of null or 0, so the localized getters on such a plan return the English
     * values.
     */
    public SubscriptionPlan(String id, String name, String duration, double price, 
                          double originalPrice, String[] features, boolean popular) {
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.price = price;
        this.originalPrice = originalPrice;
        this.features = features;
        this.popular = popular;
    }

    /**
     * 获取本地化名称
     * @param context Android上下文，用于获取系统语言设置
     * @return 本地化名称
     */
    public String getLocalizedName(Context context) {
        // Configuration.getLocales needs API level 24 or later. Only the first, highest-priority
        // locale is checked, so a user with Chinese as a secondary language still gets English.
        String systemLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        Log.d("SubscriptionPlan", "getLocalizedName - language: " + systemLanguage + ", name: " + name + ", nameCn: " + nameCn);
        
        if ("zh".equals(systemLanguage) && nameCn != null && !nameCn.isEmpty()) {
            Log.d("SubscriptionPlan", "Returning Chinese name: " + nameCn);
            return nameCn;
        }
        Log.d("SubscriptionPlan", "Returning English name: " + name);
        // A missing English name yields an empty string rather than null.
        return name != null ? name : "";
    }

    /**
     * 获取本地化特性列表
     * @param context Android上下文，用于获取系统语言设置
     * @return 本地化特性数组
     */
    public String[] getLocalizedFeatures(Context context) {
        String systemLanguage = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if ("zh".equals(systemLanguage) && featuresCn != null && featuresCn.length > 0) {
            // Returns the stored array itself, so changes a caller makes to it alter this plan.
            return featuresCn;
        }
        return features != null ? features : new String[0];
    }

    /**
     * 获取格式化的价格显示
     * @return 格式化后的价格字符串
     */
    public String getFormattedPrice() {
        // Formats with the default locale, so the decimal separator can differ by device; 4.99
        // gives "$4.99" under an English locale.
        return String.format("$%.2f", price);
    }

    /**
     * 获取格式化的原价显示
     * @return 格式化后的原价字符串
     */
    public String getFormattedOriginalPrice() {
        return String.format("$%.2f", originalPrice);
    }

    public String getDuration() {
        return duration;
    }

    public String[] getFeatures() {
        return features;
    }

    public String[] getFeaturesCn() {
        return featuresCn;
    }

    public String getId() {
        return id;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    // Getter methods
    public String getName() {
        return name;
    }

    public String getNameCn() {
        return nameCn;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getPrice() {
        return price;
    }

    /**
     * 获取节省百分比
     * @return 节省的百分比
     */
    public int getSavingPercentage() {
        // Guards the division below against a zero or negative original price.
        if (originalPrice <= 0) {
            return 0;
        }
        // The cast truncates toward zero. A price of 7.5 against 10 gives (1 - 0.75) * 100 = 25,
        // and a price above the original yields a negative percentage.
        return (int) ((1 - price / originalPrice) * 100);
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public String getType() {
        return type;
    }
    
    public boolean isPopular() {
        return popular;
    }

    /**
     * 自定义JSON反序列化器，处理features字段可能是数组或对象的情况
     */
    public static class FeaturesDeserializer implements JsonDeserializer<String[]> {
        @Override
        public String[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) 
                throws JsonParseException {
            if (json.isJsonArray()) {
                // 已经是数组，直接转换
                JsonArray array = json.getAsJsonArray();
                List<String> features = new ArrayList<>();
                for (JsonElement element : array) {
                    // Each element is read with getAsString, so ["A", 1] becomes {"A", "1"}.
                    features.add(element.getAsString());
                }
                return features.toArray(new String[0]);
            } else if (json.isJsonObject()) {
                // 是对象，提取所有值
                JsonObject jsonObject = json.getAsJsonObject();
                List<String> features = new ArrayList<>();
                // Keys are dropped and values are kept in the object's iteration order, so
                // {"a":"X","b":"Y"} becomes {"X","Y"}.
                for (String key : jsonObject.keySet()) {
                    JsonElement value = jsonObject.get(key);
                    features.add(value.getAsString());
                }
                return features.toArray(new String[0]);
            }
            // Any other JSON value, such as a bare string or number, produces an empty array
            // instead of an error.
            return new String[0];
        }
    }
}
