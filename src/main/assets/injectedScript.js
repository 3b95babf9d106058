// Injected into the store's cart page by MyWebViewClient: reads each line of the active cart and hands
// the list to the app as CartItem JSON (asin, quantity, price, img, name).
(function () {
    var items = [];
    var rows = document.querySelectorAll('#sc-active-cart [data-asin][data-quantity]');
    for (var i = 0; i < rows.length; i++) {
        var row = rows[i];
        var img = row.querySelector('img');
        var title = row.querySelector('.sc-product-title');
        items.push({
            asin: row.getAttribute('data-asin'),
            quantity: parseInt(row.getAttribute('data-quantity'), 10) || 1,
            price: row.getAttribute('data-price') || '',
            img: img ? img.src : '',
            name: title ? title.textContent.trim() : (img ? img.alt : '')
        });
    }
    BridgeToAndroid.sendCart('cartContents', JSON.stringify(items));
})();
