/*
 * Builds an in-memory product model from a JSON object and keeps it for the rest of the app, with
 * plain getters and setters around it. The JSON constructor reads each scalar with a default, so
 * absent keys give zero, an empty string or false rather than errors. It then fills the image,
 * category, instance, feature and attribute collections and last resolves the brand. Collection
 * fields start as empty lists, so a product built either way exposes non-null collections until a
 * setter replaces them. Getters hand back the live collections, so changes made through them alter
 * the product itself.
 */
package br.com.obnera.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {

    private int id;
    private int idAlias;
    private String name;
    private String description;
    private double price;
    private double oldPrice;
    private String size;
    private boolean freeShipping;
    private int stockAmount;
    private double rateAverage;
    private int rateTotal;
    private int installmentNum;
    private double installmentValue;
    private boolean featured;
    private boolean onUsersWishlist;
    private ArrayList<ProductPhoto> images = new ArrayList<>();
    private String categoryName;
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<ProductInstance> instances = new ArrayList<ProductInstance>();
    private ArrayList<String> features = new ArrayList<>();
    private HashMap<String, Integer> attributes = new HashMap<>();
    /**
     * Taken from the JSON flag, and it decides whether the instances array is read at all.
     */
    private boolean hasInstances;
    /**
     * The JSON constructor never sets this; only setInstance changes it, so a freshly parsed
     * product reports false.
     */
    private boolean isInstance = false;
    private Brand brand;

    /**
     * Leaves every scalar at its Java default and brand null, while the collections are still the
     * empty lists from the field initialisers.
     */
    public Product(){}
    public Product(JSONObject json){
        // Each opt call below returns its default when the key is missing or its value cannot be
        // converted, so a sparse object still yields a usable product.
        this.id = json.optInt("id", 0);
        this.idAlias = json.optInt("idAlias", 0);
        this.name = json.optString("name", "");
        this.description = json.optString("description", "");
        this.price = json.optDouble("price", 0.00);
        this.oldPrice = json.optDouble("oldPrice", 0.00);
        this.size = json.optString("size", "");
        this.freeShipping = json.optBoolean("freeShipping", false);
        this.stockAmount = json.optInt("stockAmount", 0);
        this.rateAverage = json.optDouble("rateAverage", 0.00);
        this.rateTotal = json.optInt("rateTotal", 0);
        this.installmentNum = json.optInt("installmentNum", 0);
        this.installmentValue = json.optDouble("installmentValue", 0.00);
        this.featured = json.optBoolean("featured", false);
        // The wishlist flag is read from the key on_users_wishlist, unlike the camelCase keys
        // around it.
        this.onUsersWishlist = json.optBoolean("on_users_wishlist", false);
        this.categoryName = json.optString("categoryName", "");

        // Each image entry is parsed in its own try block, so an entry that is not an object is
        // logged and skipped while later entries are still read; a missing or non-array key leaves
        // the list empty.
        JSONArray imagesJson = json.optJSONArray("images");
        if(imagesJson != null) {
            for (int i = 0; i < imagesJson.length(); i++) {
                try {
                    ProductPhoto image = new ProductPhoto(imagesJson.getJSONObject(i));
                    this.images.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Non-string entries are skipped one by one, as with images.
        JSONArray categoryNamesJson = json.optJSONArray("categoryNames");
        if(categoryNamesJson != null) {
            for (int i = 0; i < categoryNamesJson.length(); i++) {
                try {
                    String name = categoryNamesJson.getString(i);
                    this.categoryNames.add(name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The instances array is read only when hasInstances is true; if the flag is absent or
        // false, any instances present in the JSON are ignored.
        this.hasInstances = json.optBoolean("hasInstances", false);
        if(this.hasInstances) {
            // One try wraps the whole loop, so the first entry that is not an object stops
            // parsing: entries before it are kept, entries after it are dropped.
            try {
                JSONArray instancesSource = json.optJSONArray("instances");
                for (int i = 0; instancesSource != null && i < instancesSource.length(); i++) {
                    JSONObject instanceSource = instancesSource.getJSONObject(i);
                    ProductInstance instance = new ProductInstance(instanceSource);
                    this.instances.add(instance);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray featuresJson = json.optJSONArray("features");
        if(featuresJson != null) {
            for (int i = 0; i < featuresJson.length(); i++) {
                // A JSON null entry becomes an empty string, so features keep one element per
                // array slot in the same order.
                this.features.add(featuresJson.optString(i, ""));
            }
        }

        JSONArray attributesJson = json.optJSONArray("attributes");
        if(attributesJson != null) {
            for (int i = 0; i < attributesJson.length(); i++) {
                // Entries that are not objects are skipped. Entries sharing a name overwrite each
                // other and the last wins, e.g. [{name:"a",value:1},{name:"a",value:2}] leaves a
                // mapped to 2; a missing name is stored under the empty-string key and a missing
                // value becomes 0.
                JSONObject jsonObject = attributesJson.optJSONObject(i);
                if(jsonObject != null) {
                    this.attributes.put(jsonObject.optString("name", ""),
                            jsonObject.optInt("value", 0));
                }
            }
        }

        // A nested brand object takes priority, and only without it are the flat brandId and
        // brandName keys used. Either flat key alone is enough to create a Brand, with the other
        // taking its default. With neither, brand stays null, so callers of getBrand must handle
        // null.
        JSONObject brandJson = json.optJSONObject("brand");
        if(brandJson != null) {
            this.brand = new Brand(brandJson);
        }else{
            if(json.has("brandId") || json.has("brandName")){
                this.brand = new Brand();
                this.brand.setId(json.optInt("brandId", 0));
                this.brand.setName(json.optString("brandName", ""));
            }
        }

    }


    public int getId() {
        return id;
    }

    public int getIdAlias() {
        return idAlias;
    }

    public void setIdAlias(int idAlias) {
        this.idAlias = idAlias;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isFreeShipping() {
        return freeShipping;
    }

    public void setFreeShipping(boolean freeShipping) {
        this.freeShipping = freeShipping;
    }

    public int getStockAmount() {
        return stockAmount;
    }

    public void setStockAmount(int stockAmount) {
        this.stockAmount = stockAmount;
    }

    public double getRateAverage() {
        return rateAverage;
    }

    public void setRateAverage(double rateAverage) {
        this.rateAverage = rateAverage;
    }

    public int getRateTotal() {
        return rateTotal;
    }

    public void setRateTotal(int rateTotal) {
        this.rateTotal = rateTotal;
    }

    public int getInstallmentNum() {
        return installmentNum;
    }

    public void setInstallmentNum(int installmentNum) {
        this.installmentNum = installmentNum;
    }

    public double getInstallmentValue() {
        return installmentValue;
    }

    public void setInstallmentValue(double installmentValue) {
        this.installmentValue = installmentValue;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public ArrayList<String> getCategoryNames() {
        return categoryNames;
    }

    /**
     * Stores the caller's list itself, as the other collection setters do, so later changes to
     * that list show through this product. Passing null makes the getter return null.
     */
    public void setCategoryNames(ArrayList<String> categoryNames) {
        this.categoryNames = categoryNames;
    }

    public ArrayList<ProductPhoto> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductPhoto> images) {
        this.images = images;
    }

    /**
     * Returns the first image flagged featured, in list order. If none is flagged it falls back to
     * the first image, and for an empty list it returns null.
     */
    public ProductPhoto getFeaturedPhoto() {
        for (ProductPhoto productPhoto : images) {
            if(productPhoto.isFeatured()){
                return productPhoto;
            }
        }
        return !images.isEmpty() ? images.get(0) : null;
    }


    /**
     * Math.round rounds halves up and returns a long that is narrowed to int, e.g. 3.5 gives 4,
     * 3.49 gives 3 and -2.5 gives -2.
     */
    public int getRoundedRateAverage() {
        return (int) Math.round(rateAverage);
    }

    public boolean isOnUsersWishlist() {
        return onUsersWishlist;
    }

    public void setOnUsersWishlist(boolean onUsersWishlist) {
        this.onUsersWishlist = onUsersWishlist;
    }

    public boolean isHasInstances() {
        return hasInstances;
    }

    public void setHasInstances(boolean hasInstances) {
        this.hasInstances = hasInstances;
    }

    public ArrayList<ProductInstance> getInstances() {
        return instances;
    }

    public void setInstances(ArrayList<ProductInstance> instances) {
        this.instances = instances;
    }

    public ArrayList<String> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    public HashMap<String, Integer> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, Integer> attributes) {
        this.attributes = attributes;
    }

    public boolean isInstance() {
        return isInstance;
    }

    public void setInstance(boolean instance) {
        isInstance = instance;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

}
