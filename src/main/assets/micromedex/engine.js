/*
 * Micromedex engine, run by AndroidMicromedexRunner in Rhino with `bridge` (MicromedexBridge).
 * handle(action, payloadJson, packageDir) answers the bridge's own operations as actions on
 * paths relative to the package folder and returns a JSON string.
 */
var DEFAULT_DATABASE = 'drugref_m.db';

function resolvePath(packageDir, relative) {
  var rel = String(relative == null ? '' : relative).replace(/\\/g, '/').replace(/^\/+/, '');
  if (rel === '' || rel.split('/').indexOf('..') >= 0) {
    throw new Error('Invalid path: ' + relative);
  }
  return packageDir + '/' + rel;
}

function handle(action, payloadJson, packageDir) {
  var p = JSON.parse(String(payloadJson));
  var args = p.args == null ? null : [].concat(p.args);
  var db = function () { return resolvePath(packageDir, p.database || DEFAULT_DATABASE); };
  var file = function () { return resolvePath(packageDir, p.path); };
  var result;
  switch (String(action)) {
    case 'queryAll':
      result = { rows: JSON.parse(String(bridge.queryAll(db(), p.sql, args))) };
      break;
    case 'queryOne':
      var row = String(bridge.queryOne(db(), p.sql, args));
      result = { row: row === '' ? null : JSON.parse(row) };
      break;
    case 'exec':
      bridge.exec(db(), p.sql, args);
      result = {};
      break;
    case 'readFile':
      result = { content: String(bridge.readFileUtf8(file())) };
      break;
    case 'writeFile':
      bridge.writeFileUtf8(file(), p.content == null ? '' : String(p.content));
      result = {};
      break;
    case 'fileExists':
      result = { exists: Boolean(bridge.fileExists(file())) };
      break;
    case 'mkdirs':
      bridge.mkdirs(file());
      result = {};
      break;
    default:
      throw new Error('Unknown Micromedex action: ' + action);
  }
  result.success = true;
  return JSON.stringify(result);
}
