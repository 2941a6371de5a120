/*
 * Builds each model from JSON shaped as the server sends it and checks its getters, many fields at
 * a time, by comparing Arrays.asList lists, so one failure shows every field. The models covered
 * are the catalogue (category tree, product with brand and variations, brand groups), the account
 * (address, card, comment), orders, and the new-card fields of CheckoutInfo. Keys left out are
 * checked too: absent strings read as "", and an absent delivery address reads as null.
 */
package br.com.obnera.app.core;

import br.com.obnera.app.models.BrandGroup;
import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.CategoryRepository;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.ClientAddress;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.models.CreditCard;
import br.com.obnera.app.models.Order;
import br.com.obnera.app.models.OrderItem;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Each model read from the JSON the server sends. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Single quotes are accepted by org.json; this address is reused inside the order JSON.
     */
    static final String ADDRESS = "{'address':'Av. Paulista','number':'1000','extra':'','neighborhood':'Bela Vista',"
            + "'city':'São Paulo','state':'SP','postalCode':'01310-100','contactName':'João Silva'}";

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void catalogueModels() throws Exception {
        // The repository is static; the tree is three levels deep: Cabelo, then Finalizadores,
        // then Pomadas.
        CategoryRepository.setCategories(new ArrayList<>(Arrays.asList(new Category(json("{'name':'Cabelo','attributes':[{'slug':'fixacao','name':'Fixação','min':1,'max':5}],"
                + "'children':[{'name':'Finalizadores','children':[{'name':'Pomadas'}]}]}")))));
        // Finalizadores sits below the top level, so the lookup by parent name searches the whole
        // tree.
        assertEquals("Pomadas", CategoryRepository.getCategoriesByParentName("Finalizadores").get(0).getName());
        Category.Attribute fixacao = CategoryRepository.getByName("Cabelo").getAttributes().get(0);
        // The attribute's min and max are read as ints, 1 and 5.
        assertEquals(Arrays.asList("fixacao", "Fixação", 1, 5),
                Arrays.asList(fixacao.getSlug(), fixacao.getName(), fixacao.getMin(), fixacao.getMax()));

        Product product = new Product(json(CoreTest.PRODUCT));
        // The logo URL is read from the nested brand object.
        assertEquals("http://h/img/b3.png", product.getBrand().getLogoUrl());
        ProductInstance size = product.getInstances().get(0);
        ProductInstance.ProductInstanceValue m = size.getValues().get(1);
        assertEquals("Tamanho", size.getName());
        assertTrue(size.getValues().get(0).isSoldOut());
        assertEquals(Arrays.asList(502, "M", 5, false, "Veste justo"),
                Arrays.asList(m.getId(), m.getValue(), m.getStockAmount(), m.isSoldOut(), m.getExtra()));
        // Flat brand keys: no logo, but never null.
        assertEquals("", new Product(json("{'brandId':3,'brandName':'Acme'}")).getBrand().getLogoUrl());

        // A group holds a name and a plain list of brand names.
        BrandGroup group = new BrandGroup(json("{'name':'A','brands':['Acme','Aroma']}"));
        assertEquals("A", group.getName());
        assertEquals(Arrays.asList("Acme", "Aroma"), group.getBrands());
    }

    @Test
    public void accountModels() throws Exception {
        ClientAddress address = new ClientAddress();
        address.fillData(json(ADDRESS));
        assertEquals(Arrays.asList("Av. Paulista", "1000", "", "Bela Vista", "São Paulo", "SP", "01310-100", "João Silva"),
                Arrays.asList(address.getAddress(), address.getNumber(), address.getExtra(), address.getNeighborhood(),
                        address.getCity(), address.getState(), address.getPostalCode(), address.getContactName()));

        // month arrives as a string and year as a number; both are read back as strings, "7" and
        // "2027".
        CreditCard card = new CreditCard(json("{'id':7,'lastDigits':'1111','name':'JOAO SILVA','month':'7','year':2027,"
                + "'flag':'visa','identifier':'tok_7','isClubeDaMensCard':true}"));
        assertEquals(Arrays.asList(7, "1111", "JOAO SILVA", "7", "2027", "visa", "tok_7", true),
                Arrays.asList(card.getId(), card.getLastDigits(), card.getName(), card.getMonth(), card.getYear(),
                        card.getFlag(), card.getAdyenIdentifier(), card.isClubeDaMensCard()));

        Comment comment = new Comment(json("{'user':{'id':1,'name':'João Silva','src_70':'http://h/img/u1_70.jpg'},"
                + "'userPublicName':'João S.','rate':5,'publishDate':'12/03/2016','comment':'Ótima.','product':{'id':10,'name':'Pomada'}}"));
        // The user object gives the client, src_70 gives its photo's 70 URL, and the nested
        // product gives the name.
        assertEquals(Arrays.asList(1, "João Silva", "http://h/img/u1_70.jpg", "João S.", 5, "12/03/2016", "Ótima.", "Pomada"),
                Arrays.asList(comment.getClient().getId(), comment.getClient().getFullName(),
                        comment.getClient().getMainPhoto().getUrl70(), comment.getClientPublicName(), comment.getRate(),
                        comment.getPublishDate(), comment.getComment(), comment.getProduct().getName()));
        // No public name, removed product: "" (never null).
        Comment bare = new Comment(json("{'user':{'id':1,'name':'João Silva'},'rate':4}"));
        assertEquals(Arrays.asList("", ""), Arrays.asList(bare.getClientPublicName(), bare.getProduct().getName()));
    }

    @Test
    public void order() throws Exception {
        // The order embeds ADDRESS and, as its item, the full product JSON, so the item's product
        // keeps its variations.
        Order order = new Order(json("{'id':42,'number':'100042','date':'20/03/2016','status':'Pagamento aprovado',"
                + "'trackingCode':'','trackingLink':'','total':95.7,'subtotal':79.8,'shippingTax':15.9,'discount':0,"
                + "'shippingTime':'5','paymentMethod':'Cartão de crédito','installments':3,'boletoLink':'',"
                + "'deliveryAddress':" + ADDRESS + ",'orderItems':[{'product':" + CoreTest.PRODUCT + ",'quantity':2,'price':39.9}]}"));
        assertEquals(Arrays.asList(42, "100042", "20/03/2016", "Pagamento aprovado", "", "", "5", "Cartão de crédito", 3, ""),
                Arrays.asList(order.getId(), order.getNumber(), order.getDate(), order.getStatus(), order.getTrackingCode(),
                        order.getTrackingLink(), order.getShippingTime(), order.getPaymentMethod(), order.getInstallments(),
                        order.getBoletoLink()));
        // The amounts are doubles; a discount sent as 0 reads as 0.0.
        assertEquals(Arrays.asList(95.7, 79.8, 15.9, 0.0),
                Arrays.asList(order.getTotal(), order.getSubtotal(), order.getShippingTax(), order.getDiscount()));
        assertEquals("São Paulo", order.getDeliveryAddress().getCity());
        OrderItem item = order.getOrderItems().get(0);
        assertEquals(Arrays.asList("Pomada Modeladora", "M", 2, 39.9),
                Arrays.asList(item.getProduct().getName(), item.getProduct().getInstances().get(0).getValues().get(1).getValue(),
                        item.getQuantity(), item.getPrice()));

        // Unlike the string fields, a missing delivery address reads as null.
        assertNull(new Order(json("{'id':43,'orderItems':[]}")).getDeliveryAddress());
    }

    /** The new-card fields as checkout step 2 fills them, key by key. */
    @Test
    public void checkoutInfoCard() {
        CheckoutInfo info = new CheckoutInfo();
        info.setNewCreditCardNumber("4111111111111111");
        info.setNewCreditCardCvv("737");
        info.setCreditCardCvv("123");
        // The text form hides all but the last four digits of the new card number and leaves out
        // both CVVs.
        assertTrue(info.toString().contains("NewCCNum: ************1111\n"));
        assertFalse(info.toString().contains("737") || info.toString().contains("123"));

        info.setNewCreditCardExpires("3/2027");
        info.setNewCreditCardExpires("3/");   // the year being typed again
        // The expiry is split at the slash into month and year, so "3/" gives month "3" and year
        // "", replacing 2027.
        assertEquals(Arrays.asList("3", ""), Arrays.asList(info.getNewCreditCardExpiresMonth(), info.getNewCreditCardExpiresYear()));
    }
}
