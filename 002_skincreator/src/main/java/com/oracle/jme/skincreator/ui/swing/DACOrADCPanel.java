/*
 * Abstract Swing panel showing one table of DAC or ADC channels with Add and Remove buttons,
 * shared by concrete panels that supply the table model and the skin's channel map. The inner
 * table model edits columns 3 to 9 of each channel and keeps a usage count per converter and
 * channel number pair, updated on every add, remove and number edit. Those counts drive the
 * numbers proposed for a new row and the duplicate error on the channel column. saveTo copies the
 * model's channels into the target skin's map.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.DACOrADCChannel;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public abstract class DACOrADCPanel<T extends DACOrADCChannel> extends ImpngPanel {

    /**
     * Subclass hooks: the constructor calls createTableModel, castTableModel recovers the concrete
     * model from the JTable, and getChannels picks the skin's DAC or ADC map for both loading and
     * saving.
     */
    protected abstract DACOrADCTableModel createTableModel(final ImpngDeviceSkin sourceSkin, final ImpngSkinEditor editor);
    protected abstract DACOrADCTableModel castTableModel(final TableModel model);
    protected abstract Map<String, T> getChannels(final ImpngDeviceSkin skin);

    private JTable channelsTable;
    
    public DACOrADCPanel(final ImpngDeviceSkin sourceSkin, final ImpngSkinEditor editor) {
        // createTableModel is called from this constructor, before any subclass constructor body
        // has run.
        final DACOrADCTableModel tableModel = createTableModel(sourceSkin, editor);
        channelsTable = createImpngTable(tableModel);
        channelsTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.DAC-ADC.Channels.A11Y_Name"));
        JPanel aPanel = createTablePanel(channelsTable);
        add(aPanel, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 0, 0, 0), 0, 0));
        
        // Add and Remove both delegate to the base panel with this same table.
        AbstractAction addAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addRow(channelsTable);
            }
        };
        SwingUIUtils.initAction(addAction, "Action.Add");
        final Action removeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeRows(channelsTable);
            }
        };
        SwingUIUtils.initAction(removeAction, "Action.Remove");
        
        final JButton addButton = new JButton(addAction);
        final JButton removeButton = new JButton(removeAction);
        
        // Remove starts disabled and follows the selection, enabled only while at least one row is
        // selected.
        removeAction.setEnabled(false);
        channelsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                removeAction.setEnabled(channelsTable.getSelectedRowCount() > 0);
            }
        });
        
        AbstractSkinEditor.adjustButtonsWidths(addButton, removeButton);
        
        // Glue in column 0 with weightx 1 takes the spare width, pushing both buttons to the right
        // under the table.
        add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
                                                               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(0, 0, 0, 0), 0, 0));
        add(addButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                          new Insets(5, 5, 5, 0), 0, 0));
        add(removeButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 
                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                  new Insets(5, 5, 5, 6), 0, 0));        
    }
    
    
    @Override
    public String getErrorMessage() {
        // Errors for this panel come entirely from its table model.
        return castTableModel(channelsTable.getModel()).getErrorMessage();
    }

    @Override
    public void saveTo(ImpngDeviceSkin deviceSkin) {
        // Each channel is stored under its lowercased name, so names that differ only in case
        // share one key and the later row in the model wins.
        for(T dacChannel : castTableModel(channelsTable.getModel()).getEntities()) {
            getChannels(deviceSkin).put(dacChannel.getName().toLowerCase(), dacChannel);
        }
    }

    /**
     * An inner class so the model can call the panel's getChannels and use the panel's channel
     * type T.
     */
    public abstract class DACOrADCTableModel extends ImpngTableModel<T> {
        
        protected DACOrADCTableModel(final ImpngDeviceSkin sourceSkin, ImpngSkinEditor editor) {
            // A null source skin gives the base model null, otherwise that skin's channel values;
            // field initializers run after super returns, so usedChannels exists when the loop
            // counts each loaded channel once.
            super(sourceSkin == null ? null : getChannels(sourceSkin).values(), editor);
            for(T channel : getEntities()) {
                increaseUsedChannels(channel.getConverterNumber(), channel.getChannelNumber());
            }
        }
        
        // converter number -> (channel number -> number of rows using it)
        private Map<Integer, Map<Integer, Integer>> usedChannels = new HashMap<>();
        
        /**
         * Zero when the converter, or the channel under it, was never counted.
         */
        private int getUsedChannelsCount(final int converterNo, final int channelNo) {
            Map<Integer, Integer> channels = usedChannels.get(converterNo);
            if (channels == null) {
                return 0;
            }
            return channels.containsKey(channelNo) ? channels.get(channelNo) : 0;
        }

        /**
         * Creates the inner map on first use; e.g. two calls with (1, 4) leave {1={4=2}}.
         */
        private void increaseUsedChannels(final int converterNo, final int channelNo) {
            Map<Integer, Integer> channels = usedChannels.get(converterNo);
            if (channels == null) {
                channels = new HashMap<>();
                usedChannels.put(converterNo, channels);
            }
            Integer channelsCount = channels.get(channelNo);
            channels.put(channelNo, channelsCount == null ? 1 : channelsCount + 1);
        }

        /**
         * Unknown pairs are ignored. A count reaching zero is removed, and a converter with no
         * channels left is dropped, so the keySet maximums in newEntity only see numbers still in
         * use; e.g. {1={4=1}} becomes {}.
         */
        private void decreaseUsedChannels(final int converterNo, final int channelNo) {
            Map<Integer, Integer> channels = usedChannels.get(converterNo);
            if (channels == null) {
                return;
            }
            Integer channelsCount = channels.get(channelNo);
            if (channelsCount == null) {
                return;
            }
            Integer newValue = channelsCount - 1;
            if (newValue == 0) {
                channels.remove(channelNo);
                if (channels.isEmpty()) {
                    usedChannels.remove(converterNo);
                }
            } else {
                channels.put(channelNo, newValue);
            }
        }

        @Override
        public String entityNameTemplate() {
            return "Channel";
        }
 
        @Override
        public boolean cellAcceptsIntValue(int value, int rowIndex, int columnIndex) {
            final DACOrADCChannel channelAtEntity = (rowIndex >= this.getRowCount() || rowIndex < 0) ? null : this.getEntities().get(rowIndex);
            switch(columnIndex) {
                case 3 : case 4: 
                    return value >= 0;
                case 5 : return value >= 0 && value < Integer.MAX_VALUE;
                case 6 : return value > 0 && channelAtEntity != null && value <= channelAtEntity.getMaxResolution();
                case 8 : case 7: 
                    return value > 0;
                case 9 : 
                    return value >= 0;
                default : return super.cellAcceptsIntValue(value, rowIndex, columnIndex);
            }
        }
        
        @Override
        public int getColumnCount() {
            return 10;
        }

        @Override
        public T newEntity(boolean allowCopy, DACOrADCChannel copySource) {
            T result = newChannel(allowCopy);
            if (allowCopy) {
                result.setConverterNumber(copySource == null ? 
                                                    (usedChannels.isEmpty() ? 0 : Collections.max(usedChannels.keySet())) : 
                                                    copySource.getConverterNumber());
                Map<Integer, Integer> converterChannels = usedChannels.get(result.getConverterNumber());
                if (converterChannels == null) {
                    converterChannels = Collections.emptyMap();
                }
                // next number after the highest used one, or the first free one when the highest is Integer.MAX_VALUE
                int newChannelNumber = converterChannels.isEmpty() ? -1 : Collections.max(converterChannels.keySet());
                // Example: with {0={0,1}, 2={5}} and no source, converter 2 gives channel 6; a
                // source on converter 0 gives 2; an unused converter gives -1 + 1 = 0. If
                // Integer.MAX_VALUE is taken, the loop takes the lowest unused number from 0.
                if (newChannelNumber < Integer.MAX_VALUE) {
                    newChannelNumber++;
                } else if (converterChannels.size() < Integer.MAX_VALUE + 1L) {
                    newChannelNumber = 0;
                    while(converterChannels.containsKey(newChannelNumber)) {
                        newChannelNumber++;
                    }
                }
                result.setChannelNumber(newChannelNumber);
            }
            return result;
        }
        
        protected abstract T newChannel(boolean allowCopy);
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range rows give null rather than throwing.
            if (rowIndex >= this.getRowCount() || rowIndex < 0) {
                return null;
            }
            final DACOrADCChannel channel = this.getEntities().get(rowIndex);
            switch(columnIndex) {
                case 3 : return channel.getConverterNumber();
                case 4 : return channel.getChannelNumber();
                case 5 : return channel.getMinValue();
                case 6 : return channel.getResolution();
                case 7 : return channel.getMinSamplingInterval();
                case 8 : return channel.getSamplingInterval();
                case 9 : return channel.getVRefValue();
                default : return super.getValueAt(rowIndex, columnIndex);
            }
        }
        
        @Override
        protected T addEntity(T entity) {
            // Counts the pair after the base model adds the row, so a new row repeating a pair
            // raises that pair's count above one.
            DACOrADCChannel result = super.addEntity(entity);
            increaseUsedChannels(result.getConverterNumber(), result.getChannelNumber());
            return (T)result;
        }

        @Override
        protected T removeEntity(int entityIndex) {
            // A null result leaves the counts as they were.
            DACOrADCChannel result = super.removeEntity(entityIndex);
            if (result != null) {
                decreaseUsedChannels(result.getConverterNumber(), result.getChannelNumber());
            }
            return (T)result;
        }
        
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (rowIndex >= this.getRowCount() || rowIndex < 0) {
                return;
            }
            final DACOrADCChannel channel = this.getEntities().get(rowIndex);
            switch(columnIndex) {
                case 3 : 
                    try {
                        int newValue = Integer.parseInt((String)value);
                        // The count moves from the old pair to the new one before the channel
                        // changes, then validateSkin refreshes errors; e.g. rows (0,1) and (0,2)
                        // with the second edited to channel 1 raise the count of (0,1) to 2 and
                        // both rows report a duplicate.
                        decreaseUsedChannels(channel.getConverterNumber(), channel.getChannelNumber());
                        increaseUsedChannels(newValue, channel.getChannelNumber());
                        channel.setConverterNumber(newValue);
                        getSkinEditor().validateSkin();
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 4 : 
                    try {
                        int newValue = Integer.parseInt((String)value);
                        decreaseUsedChannels(channel.getConverterNumber(), channel.getChannelNumber());
                        increaseUsedChannels(channel.getConverterNumber(), newValue);
                        channel.setChannelNumber(newValue);
                        getSkinEditor().validateSkin();
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 5 : 
                    try {
                        channel.setMinValue(Integer.parseInt((String)value));
                        // The resolution is clamped to getMaxResolution as read after the new
                        // minimum is stored.
                        channel.setResolution(Math.min(channel.getResolution(), channel.getMaxResolution()));
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 6 : 
                    try {
                        channel.setResolution(Integer.parseInt((String)value));
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 7 : 
                    try {
                        final int minSamplingInterval = Integer.parseInt((String)value);
                        channel.setMinSamplingInterval(minSamplingInterval);
                        // Raises the sampling interval to at least the new minimum, e.g. minimum
                        // 20 with interval 10 gives 20.
                        channel.setSamplingInterval(Math.max(channel.getSamplingInterval(), channel.getMinSamplingInterval()));
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 8 : 
                    try {
                        // An interval below the minimum is replaced by the minimum rather than
                        // rejected.
                        channel.setSamplingInterval(Math.max(Integer.parseInt((String)value), channel.getMinSamplingInterval()));
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                case 9 : 
                    try {
                        channel.setVRefValue(Integer.parseInt((String)value));
                        break;
                    } catch (NumberFormatException e) {
                        break;
                    }
                default : super.setValueAt(value, rowIndex, columnIndex);
            }
        }

        @Override
        public String getErrorMessage(int rowIndex, int columnIndex) {
            // The base model's message comes first. The duplicate error shows only on column 4 and
            // whenever more than one row shares the pair, so each sharing row is marked; the key
            // is built from entityUIKey and formatted with the converter number.
            String result = super.getErrorMessage(rowIndex, columnIndex);
            if (result == null && !(rowIndex >= this.getRowCount() || rowIndex < 0)) {
                final DACOrADCChannel channel = this.getEntities().get(rowIndex);
                if (columnIndex == 4 && getUsedChannelsCount(channel.getConverterNumber(), channel.getChannelNumber()) > 1) {
                    return MessageFormat.format(UIUtils.getUIString("Error.Table." + entityUIKey() + ".ConverterChannel.Duplicate"), 
                                                channel.getConverterNumber());
                }
            }
            return result;
        }
        
    }

    
}
