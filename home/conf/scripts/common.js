// Evaluated first in every script engine of the program (ZalmerioScriptEngine).
function stringToJSON(text) {
	return JSON.parse(text);
}
