// Injected into the store's add page (the link that generateAddLink makes): submits the page's add
// form, after which the store shows the OfferListing page that finishAddingItems waits for.
(function () {
    var button = document.querySelector('input[name="add"], button[name="add"]');
    if (button) {
        button.click();
    } else if (document.forms.length > 0) {
        document.forms[0].submit();
    }
})();
