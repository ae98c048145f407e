/*
 * A widget size variant with no code of its own beyond MusicWidget.
 */
package app.elravia.elravia.widget

class SlimWidget : MusicWidget()
