/*
 * Injected by the shell (WebViewShell.injectJQueryScript) into pages that load jQuery.
 * fixPage turns the page's date and time inputs into fields that ask the native pickers
 * (native://priletro.com/datepicker and /timepicker); the pickers answer through
 * an_updateFocusInput(value), with '' when the picker was dismissed.
 */
var ZalmeTra = window.ZalmeTra || {};
ZalmeTra.Android = {
    focusInput: null,
    fixPage: function () {
        $('input[type="date"], input[type="time"]').each(function () {
            var input = this;
            var picker = $(input).attr('type') === 'date' ? 'datepicker' : 'timepicker';
            $(input).attr('type', 'text').attr('readonly', 'readonly').off('.an')
                .on('click.an', function (e) {
                    e.preventDefault();
                    ZalmeTra.Android.focusInput = input;
                    window.location.href = 'native://priletro.com/' + picker;
                });
        });
    }
};
window.ZalmeTra = ZalmeTra;

function an_updateFocusInput(value) {
    var input = ZalmeTra.Android.focusInput;
    ZalmeTra.Android.focusInput = null;
    if (input && value !== '') {
        $(input).val(value).trigger('change');
    }
}
