// The event's data becomes its result.
function transform(event) {
	event.result = event.data;
	return event;
}
