/*
 * One geodata list (geosite or geoip) as GeoCatalog holds it: the category codes the list
 * carries, against which XrayConfigNormalizer rewrites and checks routing rules.
 */
package xray

class GeoDataSet(val categories: Set<String>)
