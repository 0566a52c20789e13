// Event plumbing for the JS objects the native side calls emit(event, arg...) on:
// screens ("tapped"), sections ("tapped", "loaded", "pageChanged", ...) and audio players.
// Handlers registered with object.on(event, fn) run in order, with the object as this.
function makeEmitter(object) {
    if (typeof object.emit === 'function') {
        return object;
    }
    var handlers = {};
    object.on = function (event, handler) {
        (handlers[event] = handlers[event] || []).push(handler);
        return object;
    };
    object.emit = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var list = (handlers[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(object, args);
        }
    };
    return object;
}
